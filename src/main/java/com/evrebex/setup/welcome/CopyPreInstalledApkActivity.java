/*
 * Looks on every drive under a fixed USB mount folder for a "PreCopyFiles" directory, collects all
 * regular files beneath it and, once the user presses Next, copies them on a worker thread to the
 * same relative paths under /mnt/sdcard. Before copying, each top-level entry of the source folder
 * is removed on the target side, so earlier copies are replaced. The worker reports through
 * mProgressHandler on the UI thread: what 0 advances the progress dialog and what 1 shows a
 * failure notice. A notice is shown instead when no source folder is found or it holds no files.
 * mFileList is filled by getFileNumber in onCreate before the thread that reads it is started.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class CopyPreInstalledApkActivity extends Activity {

	private NoticeAlertDialogFragment noticeDialogFragment;
	private ProgressDialogFragment mWaitingCopyApksDialogFragment;
	
	private Handler mProgressHandler;
	/**
	 * Filled only by getFileNumber during onCreate, and afterwards read by CopyApkRunnable; each
	 * entry is a regular file under sourcePath.
	 */
	ArrayList<File> mFileList = new ArrayList<File>();
	private String mUSBPath = null;
	/**
	 * The copy thread swaps this prefix for /mnt/sdcard to build every target path.
	 */
	private String sourcePath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		final String title = getString(R.string.waiting_copy_apks_title);
		final String confirmCopyMsg = getString(R.string.confirm_copy_apks_msg);
		final String waitingCopyMsg = getString(R.string.waiting_copy_apks_msg);
		final String noDirectoryMsg = getString(R.string.no_directory_msg);
		final String noApksMsg = getString(R.string.no_apks_msg);
		final String copyFailed = getString(R.string.copy_failed);
		
		sourcePath = getSourcePath();
		if(sourcePath == null){
						
			noticeDialogFragment = new NoticeAlertDialogFragment(title, noDirectoryMsg);
			noticeDialogFragment.show(getFragmentManager(), "noticeDialog");
		}
		else{
			File sourceDirectory = new File(sourcePath);
			// Besides counting, this call fills mFileList with the files to copy.
			int fileNum = getFileNumber(sourceDirectory);
			if(fileNum == 0){
				noticeDialogFragment = new NoticeAlertDialogFragment(title, noApksMsg);
				noticeDialogFragment.show(getFragmentManager(), "noticeDialog");
			}
			else{
				// Clears the same-named top-level entry under /mnt/sdcard for each source child,
				// e.g. PreCopyFiles/apps removes /mnt/sdcard/apps recursively, so stale files are
				// not left behind.
				File[] subFiles = sourceDirectory.listFiles();
				for(File file : subFiles){
					String fileName = file.getName();
					File targetDirectory = new File("/mnt/sdcard" + File.separator + fileName);
					deleteFiles(targetDirectory);
				}
				
				// fileNum becomes the progress maximum, one step per file.
				mWaitingCopyApksDialogFragment = new ProgressDialogFragment(title, waitingCopyMsg, fileNum);
				// Created on the UI thread, so messages sent by the copy thread are handled where
				// dialogs may be shown.
				mProgressHandler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if(msg.what == 0){
							mWaitingCopyApksDialogFragment.updateProgress();
						}else if(msg.what == 1){
							noticeDialogFragment = new NoticeAlertDialogFragment(title, copyFailed);
							noticeDialogFragment.show(getFragmentManager(), "noticeDialog");
						}
					}
				}; 
				
				final AlertDialog copyConfirmDialog = new AlertDialog.Builder(this)
				  .setTitle(title)
				  .setMessage(confirmCopyMsg)
				  .create();
				// Not cancelable, so the dialog only closes through Next, which starts the copy.
				copyConfirmDialog.setCancelable(false);
				copyConfirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.btn_next_text),new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int whichButton) {	
						copyConfirmDialog.dismiss();
						mWaitingCopyApksDialogFragment.show(getFragmentManager(), "copyDialog");
						new Thread(new CopyApkRunnable()).start();
					}
				});
				copyConfirmDialog.show();			
			}
		}
	}
	
	/**
	 * Returns the first drive, in listing order, that has a PreCopyFiles folder, and records that
	 * drive in mUSBPath; null if there are no drives, none match, or any exception occurs during
	 * the scan.
	 */
	private String getSourcePath() {
		try {	
			File file = new File("/mnt/sdcard/external_storage/usb");
			File[] files = file.listFiles();
			if(files.length==0)
				return null;
			else
			{
				for(File usb : files)
				{
					String usbDirectory = usb.getAbsolutePath();
					File checkPath = new File(usbDirectory + File.separator + "PreCopyFiles");
					if(checkPath.exists()){
						mUSBPath=usbDirectory;
						return usbDirectory + File.separator + "PreCopyFiles";
					}
				}
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Counts regular files recursively and appends each one to mFileList; directories add nothing
	 * themselves. Example: a.apk plus folder x holding b.apk and c.apk gives 1 + 2 = 3.
	 */
	private int getFileNumber(File file){
		int c = 0;
		if (file.exists()) {
			if (file.isFile()) {
				mFileList.add(file);
				c = 1;
			}
			else {
				File[] subFiles = file.listFiles();
				for (File f : subFiles) {
					if (f.isFile()){
						c = c + 1;
						mFileList.add(f);
					}
					else
						c = c + getFileNumber(f);
				}
			}
		}
		return c;
	}
	/**
	 * Children are deleted before their directory because File.delete does not remove a non-empty
	 * directory.
	 */
	private void deleteFiles(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			}
			else {
				File[] subFiles = file.listFiles();
				for (File f : subFiles) {
					deleteFiles(f);
				}
				file.delete();
			}
		}
	}
	
	private class CopyApkRunnable implements Runnable {
		
		@Override
		public void run() {
	
			try {
				for(File f : mFileList){
					// Example: .../usb/sda1/PreCopyFiles/apps/a.apk maps to
					// /mnt/sdcard/apps/a.apk; String.replace swaps every occurrence of sourcePath.
					File target = new File(f.getAbsolutePath().replace(sourcePath, "/mnt/sdcard"));
					copyFile(f, target);
					mProgressHandler.sendEmptyMessage(0);
				}
				mProgressHandler.sendEmptyMessage(0);
			} catch (Exception error) {
				error.printStackTrace();
				mProgressHandler.sendEmptyMessage(1);
			}			
		}
		
		/**
		 * Creates missing parent folders, then copies the whole file through channels;
		 * FileOutputStream truncates any existing target.
		 */
		private void copyFile(File source, File target) throws Exception {
			File parentPath = target.getParentFile();
			if(!parentPath.exists())
				parentPath.mkdirs();
			
			FileChannel input = new FileInputStream(source).getChannel();
			FileChannel output = new FileOutputStream(target).getChannel();
			
			try {
				input.transferTo(0, input.size(), output);
			} finally {
				input.close();
				output.close();
			}
			
		}	
	}	
}
