/*
 * Lays out four numeric EditTexts separated by dot labels and reads them back as one dotted
 * string. Every field shares mByteFilter, which rejects any edit whose result is not up to three
 * digits below 256. Every field also shares mKeyListener, which moves focus by D-pad key using the
 * field's index in mFields. The caller must set the next and previous views for up and down to
 * leave the widget.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

/**
 * An IPv4 address in four numeric fields (0-255). Left and right move between the fields, down
 * and up to the next and previous views, since the activity swallows every key.
 */
public class CVIPEdit extends LinearLayout {
	private final EditText[] mFields = new EditText[4];
	private View mNextFocusView;
	private View mPreviousFocusView;

	private final InputFilter mByteFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
				int dstart, int dend) {
			// The filter sees only the change, so it rebuilds the text the field would hold:
			// typing 6 into "25" gives "256", which fails the test and is dropped.
			String s = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
					+ dest.subSequence(dend, dest.length());
			// Returning the replaced text keeps the field as it was.
			return s.matches("\\d{0,3}") && (s.isEmpty() || Integer.parseInt(s) < 256) ? null
					: dest.subSequence(dstart, dend);
		}
	};

	private final OnKeyListener mKeyListener = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() != KeyEvent.ACTION_DOWN)
				return false;
			// The listener is set only on the fields, so v is always found and i runs from 0 to 3.
			int i = Arrays.asList(mFields).indexOf(v);
			View target = null;
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && i > 0)
				target = mFields[i - 1];
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && i < 3)
				target = mFields[i + 1];
			else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				target = mNextFocusView;
			else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
				target = mPreviousFocusView;
			// A missing target or a refused focus returns false, so left on the first field or
			// right on the last passes the key on instead of consuming it.
			return target != null && target.requestFocus();
		}
	};

	public CVIPEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				TextView dot = new TextView(context);
				dot.setText(".");
				addView(dot);
			}
			EditText field = new EditText(context);
			field.setInputType(InputType.TYPE_CLASS_NUMBER);
			field.setFilters(new InputFilter[] { mByteFilter });
			field.setEms(3);
			field.setGravity(Gravity.CENTER);
			field.setSelectAllOnFocus(true);
			field.setOnKeyListener(mKeyListener);
			addView(field);
			mFields[i] = field;
		}
	}

	/**
	 * Fills the fields from a dotted address such as "192.168.1.20".
	 */
	public void setDefaultAddress(String address) {
		// The limit keeps at most four parts, the last holding any further dots; a shorter address
		// such as "10.0.1" fills only the first fields and leaves the rest as they were.
		String[] parts = address.split("\\.", 4);
		for (int i = 0; i < parts.length; i++) {
			mFields[i].setText(parts[i]);
		}
	}

	/**
	 * -1 leaves a field empty.
	 */
	public void setDefaultAddress(int a, int b, int c, int d) {
		int[] values = { a, b, c, d };
		for (int i = 0; i < 4; i++) {
			mFields[i].setText(values[i] < 0 ? "" : String.valueOf(values[i]));
		}
	}

	public String getAddress() {
		// Fields are joined as they stand, so an empty second field gives "192..1.20".
		StringBuilder address = new StringBuilder(mFields[0].getText());
		for (int i = 1; i < 4; i++) {
			address.append('.').append(mFields[i].getText());
		}
		return address.toString();
	}

	public void setNextFocusView(View view) {
		mNextFocusView = view;
	}

	public void setPreviousFocusView(View view) {
		mPreviousFocusView = view;
	}

	public void setFocus() {
		mFields[0].requestFocus();
	}
}
