/*
 * Inflates the cv_number_picker layout, shows one integer from an inclusive range in its value
 * text, and changes it by D-pad key or by touch on the cv_up and cv_down arrows. Both inputs call
 * start, which steps once and posts mRepeater after the long-press timeout. mRepeater then steps
 * and reposts itself every mSpeed ms until key up, touch up or cancel, or a focus change removes
 * it. Only stepping notifies the OnChangedListener, and only when the value changed; setRange and
 * setCurrent update the text without notifying.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.setup.welcome.R;

/**
 * One value in a range, stepped with D-pad up/down when focused or with its arrow buttons; held,
 * it repeats every setSpeed ms; stepping past an end wraps round.
 */
public class CVNumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(CVNumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return value < 10 ? "0" + value : String.valueOf(value);
		}
	};

	private final TextView mText;
	private int mStart;
	private int mEnd;
	private int mCurrent;
	private String[] mDisplayedValues;
	private Formatter mFormatter;
	private OnChangedListener mListener;
	private long mSpeed = 300;
	/**
	 * Sign of the step that mRepeater keeps applying: 1 for up, -1 for down.
	 */
	private int mStep;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			step(mStep);
			postDelayed(this, mSpeed);
		}
	};

	private final OnTouchListener mArrowListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Any arrow other than cv_up counts as down; returning false lets the arrow's own
				// touch handling run as well.
				start(v.getId() == R.id.cv_up ? 1 : -1);
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				removeCallbacks(mRepeater);
			}
			return false;
		}
	};

	public CVNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setFocusable(true);
		LayoutInflater.from(context).inflate(R.layout.cv_number_picker, this, true);
		mText = (TextView) findViewById(R.id.cv_value);
		findViewById(R.id.cv_up).setOnTouchListener(mArrowListener);
		findViewById(R.id.cv_down).setOnTouchListener(mArrowListener);
		updateText();
	}

	/**
	 * Adds a two-digit picker to parent (CVDatePicker, CVTimePicker).
	 */
	static CVNumberPicker add(ViewGroup parent, int start, int end, String[] displayedValues, int current) {
		// The range is set before the value, so setRange clamps the default 0 into it (1970 for
		// the year picker) before setCurrent writes the real value. Displayed values, when given,
		// take precedence over the two-digit formatter.
		CVNumberPicker picker = new CVNumberPicker(parent.getContext(), null);
		picker.setFormatter(TWO_DIGIT_FORMATTER);
		picker.setRange(start, end, displayedValues);
		picker.setCurrent(current);
		parent.addView(picker);
		return picker;
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateText();
	}

	/**
	 * displayedValues, when given, is indexed by value - start. The current value is clamped into
	 * the new range without notifying.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		mStart = start;
		mEnd = end;
		mDisplayedValues = displayedValues;
		mCurrent = Math.max(start, Math.min(end, mCurrent));
		updateText();
	}

	/**
	 * There is no clamping here, so the value must lie in the range whenever displayed values are
	 * set, because updateText indexes them by current minus start.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		updateText();
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
			return super.onKeyDown(keyCode, event);
		// The system's own key repeats are ignored; mRepeater repeats at mSpeed.
		if (event.getRepeatCount() == 0)
			start(keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
			return super.onKeyUp(keyCode, event);
		removeCallbacks(mRepeater);
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Stops any repeat when focus moves, so a held key or arrow does not keep stepping an
		// unfocused picker.
		removeCallbacks(mRepeater);
		mText.setBackgroundColor(gainFocus ? 0x6033B5E5 : Color.TRANSPARENT);
	}

	/**
	 * Steps once now, then repeats after the long-press timeout until removed.
	 */
	private void start(int step) {
		mStep = step;
		// Removing first keeps only one repeater pending when a second press arrives before the
		// first is released.
		removeCallbacks(mRepeater);
		step(step);
		postDelayed(mRepeater, ViewConfiguration.getLongPressTimeout());
	}

	private void step(int delta) {
		int oldVal = mCurrent;
		int n = mEnd - mStart + 1;
		// Wraps within the n values of the range, adding n before the last modulo so a negative
		// remainder becomes positive: in 0 to 11, 11 + 1 gives 0 and 0 - 1 gives (-1 % 12 + 12) %
		// 12 = 11.
		mCurrent = mStart + ((mCurrent - mStart + delta) % n + n) % n;
		updateText();
		if (mListener != null && oldVal != mCurrent)
			mListener.onChanged(this, oldVal, mCurrent);
	}

	private void updateText() {
		// Displayed values take precedence over the formatter; the month picker starts at 0, so
		// value 3 shows the fourth short month name.
		mText.setText(mDisplayedValues != null ? mDisplayedValues[mCurrent - mStart]
				: mFormatter != null ? mFormatter.toString(mCurrent) : String.valueOf(mCurrent));
	}
}
