/*
 * Holds the rows of a CVListView as OnGetViewDelegate items; the string constructor wraps each
 * string in a StringItem, and the other takes ready delegates. CVListView reads the count and
 * builds each row through getView. When it changes the highlight it asks the row's delegate for
 * getTextView, so a delegate must return the text view of the view it last built.
 */
package com.evrebex.setup.welcome.CVWidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evrebex.setup.welcome.R;

import java.util.ArrayList;

/**
 * The rows of a CVListView; each row is a delegate that builds its own view.
 */
public class CVListAdapter {

	public interface OnGetViewDelegate {
		String getString();

		View getView(Context context);

		TextView getTextView();
	}

	private final Context mContext;
	private final ArrayList<OnGetViewDelegate> mItems = new ArrayList<OnGetViewDelegate>();

	public CVListAdapter(Context context, ArrayList<String> strings) {
		mContext = context;
		for (String string : strings) {
			mItems.add(new StringItem(string));
		}
	}

	public CVListAdapter(ArrayList<OnGetViewDelegate> items, Context context) {
		mContext = context;
		mItems.addAll(items);
	}

	public void addItem(OnGetViewDelegate item) {
		mItems.add(item);
	}

	int getCount() {
		return mItems.size();
	}

	OnGetViewDelegate getItem(int position) {
		return mItems.get(position);
	}

	View getView(int position) {
		return mItems.get(position).getView(mContext);
	}

	/**
	 * A row of text shown with the list_item layout, whose root is a TextView.
	 */
	private static class StringItem implements OnGetViewDelegate {
		private final String mText;
		private TextView mView;

		StringItem(String text) {
			mText = text;
		}

		public String getString() {
			return mText;
		}

		public View getView(Context context) {
			// Each call inflates a fresh row and replaces mView, so getTextView returns null until
			// getView has run and afterwards refers to the latest row only.
			mView = (TextView) LayoutInflater.from(context).inflate(R.layout.list_item, null, false);
			mView.setText(mText);
			return mView;
		}

		public TextView getTextView() {
			return mView;
		}
	}
}
