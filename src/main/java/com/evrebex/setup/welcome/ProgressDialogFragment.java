/*
 * Shows a non-cancelable horizontal progress dialog whose title, message and maximum are stored in
 * the fragment's argument Bundle, so the framework can rebuild it through the no-argument
 * constructor. onCreateDialog reads them back and builds the ProgressDialog, and updateProgress
 * then advances it, so updateProgress may only be called once the dialog exists.
 */
package com.evrebex.setup.welcome;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A progress dialog using DialogFragment.
 *
 */
public class ProgressDialogFragment extends DialogFragment {
    private ProgressDialog mDialog  = null;
    private int mMax = 0;
    private String mTitle;
    private String mMessage;
    public ProgressDialogFragment(String title, String message, int max) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("max", max);
        setArguments(args);
        setCancelable(false);
    }

    /**
     * Used when the framework restores the fragment; title, message and max come back from the
     * arguments.
     */
    public ProgressDialogFragment() {
    }

    @Override
    public ProgressDialog onCreateDialog(Bundle saveInstanceState) {
        mMax = getArguments().getInt("max");
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(mTitle);
        mDialog.setMessage(mMessage);
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(mMax);
        return mDialog;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * Updates the progress by 1.
     */
    public void updateProgress(){
        int value = mDialog.getProgress();
        // Steps only while below the maximum; once progress equals it, the next call swaps the
        // message for the completion text. With max 3, calls one to three move the bar from 0 to 3
        // and the fourth changes the message.
        if(value < mMax) {
            mDialog.incrementProgressBy(1);
        } else {
            mDialog.setMessage(getString(R.string.copy_complete));
        }
    }
}
