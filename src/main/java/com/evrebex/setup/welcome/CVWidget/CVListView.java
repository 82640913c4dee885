/*
 * Shows one row per adapter item, tracks a single selected position and scrolls an optional
 * ScrollView to keep that row visible. setAdapter builds the rows and selects the first one. Key
 * presses and clicks go through select, which unmarks the old row, marks the new one and posts a
 * scroll. Up and down stop at the ends without wrapping, and every handled key returns true so
 * focus stays in the list. A listener must be set before a row is clicked or entered.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A vertical list driven by the remote: up and down move the selection, centre or enter clicks it.
 */
public class CVListView extends LinearLayout {
	private static final int HIGHLIGHT_COLOR = 0xFF33B5E5;

	private CVListAdapter mAdapter;
	private OnCVListViewListener mListener;
	private ScrollView mScroller;
	/**
	 * -1 means no fixed offset, and scrollToSelection then scrolls only as far as needed.
	 */
	private int mFocusTop = -1;
	private int mSelection = -1;
	private ColorStateList mNormalColors;

	public CVListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setFocusable(true);
	}

	public void setAdapter(CVListAdapter adapter) {
		mAdapter = adapter;
		// Cleared before the rows are rebuilt so select does not try to unmark a position from the
		// old rows.
		mSelection = -1;
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View row = adapter.getView(i);
			row.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					select(position);
					mListener.onItemClicked(position);
				}
			});
			addView(row);
		}
		setDefaultSelection(0);
	}

	public CVListAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * A position outside the rows selects the first row.
	 */
	public void setDefaultSelection(int position) {
		if (getChildCount() > 0) {
			select(position >= 0 && position < getChildCount() ? position : 0);
		}
	}

	public void setOnCVListViewListener(OnCVListViewListener listener) {
		mListener = listener;
	}

	public void setScrollerView(ScrollView scroller) {
		mScroller = scroller;
	}

	public void setFocusTop(int px) {
		mFocusTop = px;
	}

	public String getSelectionText() {
		// Null while nothing is selected, as with an adapter that has no rows.
		return mSelection < 0 ? null : mAdapter.getItem(mSelection).getString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mSelection > 0)
				select(mSelection - 1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mSelection < getChildCount() - 1)
				select(mSelection + 1);
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (mSelection >= 0)
				mListener.onItemClicked(mSelection);
			return true;
		default:
			return false;
		}
	}

	private void select(int position) {
		if (mSelection >= 0)
			mark(mSelection, false);
		mSelection = position;
		mark(position, true);
		if (mScroller != null) {
			// Posted so the rows are laid out; reads mSelection then, as the rows may have changed.
			mScroller.post(new Runnable() {
				public void run() {
					scrollToSelection();
				}
			});
		}
	}

	private void mark(int position, boolean selected) {
		getChildAt(position).setSelected(selected);
		TextView text = mAdapter.getItem(position).getTextView();
		if (selected) {
			// mNormalColors is one slot for the whole list: the colours are saved when a row is
			// marked and put back when it is unmarked. This holds because select always unmarks
			// the previous row before marking the next.
			mNormalColors = text.getTextColors();
			text.setTextColor(HIGHLIGHT_COLOR);
		} else {
			text.setTextColor(mNormalColors);
		}
	}

	/**
	 * Keeps the selected row mFocusTop px below the scroller's top, or, with no focus top, just in
	 * view.
	 */
	private void scrollToSelection() {
		if (mSelection < 0)
			return;
		View row = getChildAt(mSelection);
		Rect r = new Rect();
		row.getDrawingRect(r);
		// Converts the row's rectangle into the scroller's content coordinates, the same space
		// that getScrollY measures in.
		mScroller.offsetDescendantRectToMyCoords(row, r);
		int y = mScroller.getScrollY();
		if (mFocusTop >= 0) {
			// With mFocusTop 100, a row whose top is 500 scrolls to 400. With no focus top, a row
			// at 50 above a scroll of 120 scrolls to 50, and a row ending at 900 in a 400 px
			// scroller at 300 scrolls to 500.
			y = r.top - mFocusTop;
		} else if (r.top < y) {
			y = r.top;
		} else if (r.bottom > y + mScroller.getHeight()) {
			y = r.bottom - mScroller.getHeight();
		}
		mScroller.smoothScrollTo(0, y);
	}
}
