/*
 * Sets the time of day from a 24-hour picker. Done keeps today's date, replaces the hour and
 * minute, sets the system clock, starts the silent install, opens SystemState and finishes. Back
 * is swallowed.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.evrebex.setup.welcome.CVWidget.CVTimePicker;

import java.util.Calendar;

public class TimePickerActivity extends Activity {

	private CVTimePicker mTimePicker;

	private Button mDoneButton;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onDoneClicked();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_picker_activity);
		findViewsById();
	}

	protected void onStop() {
		super.onStop();
		finish();
	}

	private void findViewsById() {
		mDoneButton = (Button) findViewById(R.id.time_done);
		mDoneButton.setOnClickListener(mOnClickListener);

		mTimePicker = (CVTimePicker) findViewById(R.id.cvt_time_picker);
		mTimePicker.setIs24HourView(true);
	}

	protected void onDoneClicked() {
		// Seconds and milliseconds stay at their current values; only the hour and minute change.
		Calendar calendar = Calendar.getInstance();
		Logd.LOGD(getClass().getName(), "Fir mTimePicker.getCurrentHour() is: "
				+ mTimePicker.getCurrentHour());
		Logd.LOGD(getClass().getName(), "Fir mTimePicker.getCurrentMinute() is: "
				+ mTimePicker.getCurrentMinute());
		calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
		Logd.LOGD(getClass().getName(), "Hour is: "
				+ calendar.get(Calendar.HOUR_OF_DAY));
		Logd.LOGD(getClass().getName(), "Minute is: "
				+ calendar.get(Calendar.MINUTE));
		long when = calendar.getTimeInMillis();
		// The clock is set only when the time in seconds fits below Integer.MAX_VALUE.
		if (when / 1000 < Integer.MAX_VALUE) {
			SystemClock.setCurrentTimeMillis(when);
		}
		doInstallPackages();
		finish();
	}

	/**
	 * Back is consumed, and other keys go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The SilentInstaller is created on the main thread, so its Handler reports results there.
	 * installPackage returns after commit, so SystemState opens without waiting for the install
	 * result.
	 */
	private void doInstallPackages() {
		(new SilentInstaller(getApplicationContext())).installPackage();
		Intent intent = new Intent(TimePickerActivity.this, SystemState.class);
		startActivity(intent);
	}
}
