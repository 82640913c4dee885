/*
 * Installs the bundled package file through a PackageInstaller session when ReadyPackage reports
 * the package absent. The file is copied into the session, a receiver is registered for an action
 * unique to the session, and the commit carries a PendingIntent for that action. The receiver maps
 * the reported status to a code and posts it to a Handler, which only logs the outcome.
 */
package com.evrebex.setup.welcome;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Installs the ready package silently through PackageManager,
 * unless it is already installed.
 */
public class SilentInstaller {
	private Context mContext = null;
	private ReadyPackage mReadyPackage = null;

	public SilentInstaller(Context c){
		mContext = c;
		mReadyPackage = new ReadyPackage(c);
	}
	public void installPackage(){
		// The Uri is built from ReadyPackage's path, and only its path is used again, as the copy
		// source.
		Uri uri = Uri.fromFile( new File( mReadyPackage.getSourcePackagePath() ) );
		Log.e("SilentInstaller", "uri=" + uri);

		if (mReadyPackage.isPackageInstalled())
		{
			Log.e("SilentInstaller", mReadyPackage.getSourcePackageName() + "already installed, so do-nth!");
		}
		else
		{
			PackageManager pm = mContext.getPackageManager();
			try
			{
				PackageInstallObserver observer = new PackageInstallObserver();
				Log.e("SilentInstaller", "start to call PackageManager.installPackage():");
				// The result comes later through observer. Exceptions thrown here are only logged, and
				// installPackage returns normally.
				PackageInstaller installer = pm.getPackageInstaller();
				int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
				PackageInstaller.Session session = installer.openSession(id);
				// Offset 0 and length -1 write the whole file without declaring its size.
				// Try-with-resources closes the stream before commit, which needs every session
				// stream closed.
				try (OutputStream out = session.openWrite(mReadyPackage.getSourcePackageName(), 0, -1)) {
					Files.copy(new File(uri.getPath()).toPath(), out);
				}
				// The session id in the action and as the PendingIntent request code keeps each
				// install's result apart. The receiver is registered before commit so the result
				// cannot arrive first, and setPackage limits the broadcast to this app.
				String action = "com.evrebex.setup.welcome.INSTALLED." + id;
				mContext.registerReceiver(observer, new IntentFilter(action));
				session.commit(PendingIntent.getBroadcast(mContext, id, new Intent(action).setPackage(mContext.getPackageName()),
						PendingIntent.FLAG_MUTABLE).getIntentSender());
				Log.e("SilentInstaller", "PackageManager.installPackage() return-ed!");
			}
			catch (Exception e)
			{
				Log.e("SilentInstaller", e.toString());
			}
		}
	}//end of function: installPackage
	class PackageInstallObserver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing status counts as failure. Success becomes 1 and any other status becomes
			// its negated absolute value, so a status of 3 reaches the Handler as -3.
			int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
			packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), status == PackageInstaller.STATUS_SUCCESS ? 1 : -Math.abs(status));
		}
		public void packageInstalled(String packageName, int returnCode)
		{
			// The outcome's broadcast arrives on the main thread. Posting to mHandler moves result
			// handling onto the thread that created this SilentInstaller, which needs a Looper.
			Message msg = mHandler.obtainMessage(1);
			msg.arg1 = returnCode;
			mHandler.sendMessage(msg);
		}
	}
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message mesg)
		{
			switch(mesg.what)
			{
				case 1:
					Log.e("SilentInstaller_handler", "msg.what=install_complete!");
					if (mesg.arg1==1)
					{
						Log.e("SilentInstaller_handler", "msg.what=install_complete and arg1=successed!");
					}
					else
					{
						Log.e("SilentInstaller_handler", "msg.what=install_complete but arg1=" + mesg.arg1);
					}
					break;
				default:
					Log.e("SilentInstaller_handler", "unexpected msg.what=" + mesg.what);
			}
		}
	};
}//end of class: SilentInstaller
