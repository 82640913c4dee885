/*
 * Waits for Enter, D-pad center, Back or Menu, then asks ReadyPackage whether its package is
 * installed. If not, it hands the package file to the system installer; if so, it goes straight to
 * SystemState. mInstallProcessed links the two: once the installer has been launched, coming back
 * to this screen forwards to SystemState in onResume.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;

public class ExplicitInstaller extends Activity {

	private ReadyPackage mReadyPackage = null;
	/**
	 * Set after the installer is launched, so the next onResume forwards to SystemState.
	 */
	private boolean mInstallProcessed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("ExplicitInstaller", "hello, flash-installer!");
		
		mReadyPackage = new ReadyPackage(getApplicationContext());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explicit_installer);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mInstallProcessed) {
			Intent flashEntry = new Intent(this, SystemState.class);
			startActivity(flashEntry);
			
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("ExplicitInstaller", "keyCode=" + keyCode);
		
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			
			if (!mReadyPackage.isPackageInstalled()) {
				installPackage();
				
				mInstallProcessed = true;
			} else {
				Intent flashEntry = new Intent(this, SystemState.class);
				startActivity(flashEntry);
			
				finish();
			}
		}
		
		// The key still reaches the default handling after either branch.
		return super.onKeyDown(keyCode, event);
	}
	
	private void installPackage() {
		Log.e("ExplicitInstaller", "src_pkg_path=" + mReadyPackage.getSourcePackagePath());
		
		// A VIEW intent with the package-archive MIME type and a file URI opens the system
		// installer; a failure to start it is only logged, yet the caller still sets
		// mInstallProcessed.
		Intent intent=new Intent(Intent.ACTION_VIEW);
		try {
			Uri uri = Uri.fromFile(new File(mReadyPackage.getSourcePackagePath()));
			Log.e(getLocalClassName(), "uri=" + uri);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			Log.e("ExplicitInstaller", e.toString());
		}
	}
	
}
