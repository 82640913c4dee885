/*
 * Shows an alert with a title and message that cannot be dismissed by back or outside taps; its
 * one button opens WifiTestActivity and finishes the host activity. The texts travel in the
 * arguments, so a restored fragment rebuilds the same dialog.
 */
package com.evrebex.setup.welcome;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class NoticeAlertDialogFragment extends DialogFragment {

	private String mTitle;
	private String mMessage;
	
	private AlertDialog mDialog;

	/**
	 * Used when the framework restores the fragment; the texts come back from the arguments.
	 */
	public NoticeAlertDialogFragment() {
	}

	public NoticeAlertDialogFragment(String title, String message) {
		super();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		setArguments(args);
		setCancelable(false);
	}

	@Override
	public AlertDialog onCreateDialog(Bundle saveInstanceState) {
		// Read from the arguments each time, since the fields are empty after the framework
		// recreates the fragment.
		mTitle = getArguments().getString("title");
		mMessage = getArguments().getString("message");
		mDialog = new AlertDialog.Builder(getActivity()).setTitle(mTitle)
				.setMessage(mMessage).create();
		mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.btn_next_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				Intent intent = new Intent(getActivity(), WifiTestActivity.class);
				getActivity().startActivity(intent);
				// Finishing the host means back from the test screen does not return here.
				getActivity().finish();
			}
		});
		return mDialog;
	}

}
