/*
 * On the broadcast, logs the first byte of the app's private "is.first.time" file when it can be
 * opened, then opens the Welcome activity if a marker file exists at a fixed external-storage
 * path.
 */
package com.evrebex.setup.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		context.getContentResolver();
        
        try (FileInputStream fin = context.openFileInput("is.first.time")) {
			if(fin != null) {
				int read = fin.read();
				// read() returns -1 for an empty file, so -1 is logged in that case.
				Log.e("TAG",read +"");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		File file = new File("/storage/external_storage/sdcard1/welcome.txt");
		if(file.exists()) {
			
			Intent welcomeIntent = new Intent(context, Welcome.class);
			// A receiver context is not an activity, so the new-task flag is needed to start one
			// from it.
			welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(welcomeIntent);
		}
	}
	
}
