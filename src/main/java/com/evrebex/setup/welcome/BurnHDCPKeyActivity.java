/*
 * Burns an HDCP key through HDCPKeyHelper when the screen resumes, then opens CopyAgingTestVideo
 * one second after a successful burn. On failure it shows an error text followed by the helper's
 * message. The handler was created on the main thread, so the burn runs on the UI thread after the
 * status text is set.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

public class BurnHDCPKeyActivity extends Activity {
	private TextView tv;
	private String mErrorInfo;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HDCPKeyHelper helper = new HDCPKeyHelper(Utils.getHDCPKeyFilePath());
				// A null return means success; any other value is the error text to display.
				mErrorInfo = helper.burnHDCPKeyToNand();
				if(mErrorInfo == null)
					mHandler.sendEmptyMessageDelayed(1, 1000);
				else {
					tv.setText("烧录HDCP Key失败！");
					tv.append(mErrorInfo);
				}
				break;
			case 1:
				Intent intent= new Intent(getApplicationContext(),CopyAgingTestVideo.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tv = new TextView(this);
		tv.setTextSize(26);
		tv.setGravity(Gravity.CENTER);
		setContentView(tv);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		tv.setText("正在烧录HDCP Key，请稍等......");
		// Posting the burn as a message, rather than calling it directly, lets the status text
		// draw before the burn blocks the thread.
		mHandler.sendEmptyMessage(0);
	}
}
