/*
 * Builds three two-digit CVNumberPickers for year, month and day, each starting at today's date,
 * and keeps the day range matching the chosen month. A shared listener on the year and month
 * pickers rebuilds the day picker's range whenever either one steps. setRange then clamps the day
 * without notifying, so 31 March stepped back to February 2023 shows 28. The getters read the
 * pickers' current values directly.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Year, month and day pickers starting at today; the days follow the chosen month and year.
 */
public class CVDatePicker extends LinearLayout {
	private final CVNumberPicker mYear;
	private final CVNumberPicker mMonth;
	private final CVNumberPicker mDay;

	public CVDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		Calendar c = Calendar.getInstance();
		// 2037 is the last whole year whose seconds fit in an int, as DatePickerActivity requires.
		mYear = CVNumberPicker.add(this, 1970, 2037, null, c.get(Calendar.YEAR));
		mMonth = CVNumberPicker.add(this, 0, 11, new DateFormatSymbols().getShortMonths(),
				c.get(Calendar.MONTH));
		mDay = CVNumberPicker.add(this, 1, c.getActualMaximum(Calendar.DAY_OF_MONTH), null,
				c.get(Calendar.DAY_OF_MONTH));
		CVNumberPicker.OnChangedListener listener = new CVNumberPicker.OnChangedListener() {
			public void onChanged(CVNumberPicker picker, int oldVal, int newVal) {
				Calendar month = Calendar.getInstance();
				month.clear();
				// Day 1 keeps the calendar inside the chosen month; with a day of 31, February
				// would roll over into March and report 31 days.
				month.set(mYear.getCurrent(), mMonth.getCurrent(), 1);
				mDay.setRange(1, month.getActualMaximum(Calendar.DAY_OF_MONTH), null);
			}
		};
		// The day picker gets no listener, since its value never changes another picker's range.
		mYear.setOnChangeListener(listener);
		mMonth.setOnChangeListener(listener);
	}

	public int getYear() {
		return mYear.getCurrent();
	}

	/**
	 * Zero-based, as Calendar.MONTH.
	 */
	public int getMonth() {
		return mMonth.getCurrent();
	}

	public int getDayOfMonth() {
		return mDay.getCurrent();
	}
}
