/*
 * Lets the user pick a date, sets the system clock to it, then hands over to TimePickerActivity.
 * Pressing Done drives the whole flow through onDoneClicked; Back is swallowed and the activity
 * finishes whenever it stops, so it cannot be returned to.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.evrebex.setup.welcome.CVWidget.CVDatePicker;

import java.util.Calendar;

public class DatePickerActivity extends Activity {

	private Button mDoneButton;
	private CVDatePicker mDatePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_picker_activity);
		findViewsById();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means leaving this screen by any route destroys it instead of keeping
		// it in the back stack.
		finish();
	}
	
	private void findViewsById(){
		mDoneButton = (Button)findViewById(R.id.date_done);
		mDoneButton.setOnClickListener(mOnClickListener);
		mDatePicker = (CVDatePicker)findViewById(R.id.cvt_date_picker);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onDoneClicked();
			
		}
	};
	
	protected void onDoneClicked() {		
		// Starts from the current time, so the hour, minute and second are kept and only the date
		// fields change; the picker's month is stored unchanged, and Calendar.MONTH counts January
		// as 0.
		Calendar c = Calendar.getInstance();
		Logd.LOGD(getClass().getName(), "Fir mDatePicker.getYear() is: " + mDatePicker.getYear());
		Logd.LOGD(getClass().getName(), "Fir mDatePicker.getMonth() is: " + mDatePicker.getMonth());
		Logd.LOGD(getClass().getName(), "Fir mDatePicker.getDayOfMonth() is: " + mDatePicker.getDayOfMonth());
		c.set(Calendar.YEAR, mDatePicker.getYear());
		c.set(Calendar.MONTH, mDatePicker.getMonth());
		c.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
		Logd.LOGD(getClass().getName(), "Year is: " + c.get(Calendar.YEAR));
		Logd.LOGD(getClass().getName(), "Month is: " + c.get(Calendar.MONTH));
		Logd.LOGD(getClass().getName(), "Day is: " + c.get(Calendar.DAY_OF_MONTH));			
		long when = c.getTimeInMillis();
		long theTime = when / 1000;
		// The clock is set only when the time in seconds is below 2147483647, the largest signed
		// 32-bit value; otherwise it stays unchanged but the flow still moves on.
		if (theTime < Integer.MAX_VALUE) {
			SystemClock.setCurrentTimeMillis(when);
		}
		
		Intent timePickerActivity = new Intent(this, TimePickerActivity.class);
		startActivity(timePickerActivity);
		finish();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Consuming Back keeps the user on this step.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
