/*
 * Builds an AlertDialog whose view is a padded vertical layout with an SSID label and a
 * single-line field. The field is filled from the configuration, or left empty when the
 * configuration is null. OK and Cancel both call the same listener, which tells them apart by its
 * button argument.
 */
package com.evrebex.setup.welcome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Hotspot settings dialog: shows the configuration's SSID; OK and Cancel go to the listener. */
public class WifiApDialog extends AlertDialog {

	public WifiApDialog(Context context, DialogInterface.OnClickListener listener, WifiConfiguration config) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp converted to pixels: at density 2 the padding is 32 px.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		TextView label = new TextView(context);
		label.setText("SSID");
		layout.addView(label);
		EditText ssid = new EditText(context);
		ssid.setSingleLine();
		ssid.setText(config == null ? null : config.SSID);
		layout.addView(ssid);
		setView(layout);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);
	}
}
