/*
 * Before the Wi-Fi test, makes sure /data/factory_test.mkv exists by copying it from the first
 * root that holds the source file. The roots searched are /data, the external SD root, and each
 * entry under the USB root. The copy runs on a background thread while a non-cancelable dialog
 * shows a progress bar. CopyFileHandler carries results back: message 101 updates progress with
 * the bytes copied in arg1, and 102 starts WifiTestActivity and finishes this activity. When the
 * target already exists or no source is found, 102 is sent at once.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CopyAgingTestVideo extends Activity {

	private static final String USB_ROOT_DIR = SystemProperties.get("ro.cvte.root.usb");
	private static final String EXTERNAL_SD_ROOT_DIR = SystemProperties.get("ro.cvte.root.external_sd");
	/**
	 * Static, so it is shared by every instance of this activity. setVideoDirectory fills it
	 * during onCreate.
	 */
	private static ArrayList<String> videoDirectories = new ArrayList<String>();
	private String mFactoryVideoPath;
	private String mTargetPath = "/data/factory_test.mkv";
	/**
	 * Relative path that is appended to each root in videoDirectories.
	 */
	private String mSourcePath = "/preInstallAPK/MXS_VideoPlaySample.apk";
	private ProgressBar copyProgress = null;
	private CopyFileHandler cfHandler = new CopyFileHandler();
	private AlertDialog copyDialog = null;
	/**
	 * Creates the progress bar and dialog once and reuses them later. The dialog cannot be
	 * cancelled, so it stays up until copying dismisses it.
	 */
	private void startCopyFile(String src, String dst){
		if(copyProgress == null){
			copyProgress = new ProgressBar(CopyAgingTestVideo.this, null, android.R.attr.progressBarStyleHorizontal);
		}
		if(copyDialog == null){
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			copyProgress.setPadding(10, 10, 10, 10);
			copyProgress.setLayoutParams(linearParams);
			AlertDialog.Builder builder = new AlertDialog.Builder(CopyAgingTestVideo.this).setView(copyProgress).setTitle(R.string.copy_aging_test_video);
			copyDialog = builder.create();
		}
		copyDialog.setCancelable(false);
		copyDialog.show();
		new Thread(new CopyThread(src,dst)).start();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVideoDirectory();
	}

	/**
	 * Search order is /data, then the external SD root, then each USB entry in listFiles order.
	 * listFiles returns null when the USB root is not a readable directory.
	 */
	private void setVideoDirectory(){
		videoDirectories.add("/data");
		videoDirectories.add(EXTERNAL_SD_ROOT_DIR);
		File usbRoot = new File(USB_ROOT_DIR);
		File[] usbDirectories = usbRoot.listFiles();

		if(usbDirectories != null && usbDirectories.length != 0){
			for(File element:usbDirectories){
				videoDirectories.add(element.getAbsolutePath());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		factorytest();
	}

	private void factorytest(){
		File tempTarget = new File(mTargetPath);
		if(!tempTarget.exists()){
			// The first root containing the source wins. The return stops the search, so only one
			// copy thread starts.
			for(int  i = 0; i  < videoDirectories.size(); i++){
				String currentRoot = videoDirectories.get(i);
				mFactoryVideoPath = currentRoot + mSourcePath;
				File tempSource = new File(mFactoryVideoPath);

				if(tempSource.exists() && !tempTarget.exists()){
					startCopyFile(mFactoryVideoPath, mTargetPath);
					return;
				}
			}
			Message msg = cfHandler.obtainMessage();
			msg.what = 102;
			cfHandler.sendMessage(msg);
			return;
		}else{
			Message msg = cfHandler.obtainMessage();
			msg.what = 102;
			cfHandler.sendMessage(msg);
			return;
		}
	}

	/**
	 * Runs copyFile off the main thread. On an IOException the partial target is removed, so a
	 * later run copies again, and the failure is shown before moving on to the Wi-Fi test.
	 */
	class CopyThread implements Runnable {
		String src = null;
		String dst = null;
		public CopyThread(String src, String dst){
			this.src = src;
			this.dst = dst;
		}
		@Override
		public void run() {
			try {
				if(src != null && dst != null){
					copyFile(src,dst);
				}
			} catch (IOException e) {
				e.printStackTrace();
				new File(dst).delete();
				copyDialog.dismiss();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), R.string.copy_failed,
								Toast.LENGTH_SHORT).show();
					}
				});
				cfHandler.sendEmptyMessage(102);
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks and sends a 101 message with the running total after each chunk.
	 * A 10,000-byte file reports 4096, 8192 and then 10000, against a progress maximum of 10000.
	 */
	private void copyFile(String src, String dst) throws IOException{
		FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = new FileOutputStream(dst);
        BufferedInputStream bis = new BufferedInputStream(fis, 0x1000);
        BufferedOutputStream bos = new BufferedOutputStream(fos, 0x1000);
        try {
            byte[] buf = new byte[0x1000];
            long nBytesRemaining = 0;
            File tempSource = new File(src);
            if(tempSource.exists()){
            	nBytesRemaining = tempSource.length();
            }else{
            	return;
            }
            long nBytesCopied = 0;
            // The progress maximum and the arg1 values are byte counts cast to int.
            copyProgress.setMax((int)nBytesRemaining);
            while(true) {
                int nRead = bis.read(buf);
                if (nRead == -1) {
                    break;
                }
                bos.write(buf, 0, nRead);
                nBytesCopied += nRead;
                Message msg = cfHandler.obtainMessage();
                msg.what = 101;
                msg.arg1 = (int)nBytesCopied;
                cfHandler.sendMessage(msg);
            }
            bos.flush();
        } finally {
            // The finally block closes both streams even when a read or write throws. The
            // IOException then reaches CopyThread.
            bos.close();
            bis.close();
        }
        // Runs only after a complete copy. The dialog is dismissed before 102 leaves for the Wi-Fi
        // test.
        copyDialog.dismiss();
        Message msg = cfHandler.obtainMessage();
        msg.what = 102;
        cfHandler.sendMessage(msg);
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from the copy
	 * thread are handled there and can touch views.
	 */
	class CopyFileHandler extends Handler {
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 101:
					if(copyProgress != null){
						copyProgress.setProgress(msg.arg1);
					}
					break;
				case 102:
					Intent intent = new Intent(getApplicationContext(),WifiTestActivity.class);
					startActivity(intent);
					finish();
					break;
			}
		}
	}
}
