/*
 * Adds two two-digit CVNumberPickers for hour 0 to 23 and minute 0 to 59, both set from the
 * current time. setIs24HourView swaps only the hour formatter, so the getters always return
 * 24-hour values.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Hour (0-23) and minute pickers starting at the current time.
 */
public class CVTimePicker extends LinearLayout {
	private final CVNumberPicker mHour;
	private final CVNumberPicker mMinute;

	public CVTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		Calendar c = Calendar.getInstance();
		mHour = CVNumberPicker.add(this, 0, 23, null, c.get(Calendar.HOUR_OF_DAY));
		mMinute = CVNumberPicker.add(this, 0, 59, null, c.get(Calendar.MINUTE));
	}

	/**
	 * Only the display changes: false shows the hours as 12, 1 ... 11 with AM/PM.
	 */
	public void setIs24HourView(Boolean is24HourView) {
		final String[] amPm = new DateFormatSymbols().getAmPmStrings();
		mHour.setFormatter(is24HourView ? CVNumberPicker.TWO_DIGIT_FORMATTER
				: new CVNumberPicker.Formatter() {
					public String toString(int value) {
						// Maps 0 to 12 with the first am/pm string, 13 to 1 with the second, and
						// 12 to 12 with the second, since value / 12 picks the half of the day.
						return (value + 11) % 12 + 1 + " " + amPm[value / 12];
					}
				});
	}

	public Integer getCurrentHour() {
		return mHour.getCurrent();
	}

	public Integer getCurrentMinute() {
		return mMinute.getCurrent();
	}
}
