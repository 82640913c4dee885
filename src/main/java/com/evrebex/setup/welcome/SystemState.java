/*
 * Final summary screen: shows the current language, network, time zone offset, date and time, and
 * marks first start as done through a system property. The Done button either opens an overscan
 * settings screen by component name or just finishes, depending on the build product and
 * ConfigUtils. Back is swallowed, and the screen finishes once stopped.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SystemState extends Activity {

	private Button mDoneButton;

	private TextView mLanguage;
	private TextView mNetwork;
	private TextView mTimeZone;
	private TextView mDate;
	private TextView mTime;

	private LinearLayout mTimeZoneLayout = null;

	private LinearLayout mDateLayout = null;

	private LinearLayout mTimeLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.system_state);
		findViewsById();

		LanguagePicker.loadSpecialLocales(getResources());
		String defaultLanguage = LanguagePicker.getDisplayName(getResources()
				.getConfiguration().locale);

		mLanguage.setText(defaultLanguage);

		// 显示网络连接类型
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null, which is shown as the failure text.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			// The type name must be "ethernet", in any case. Any other active network is shown as
			// Wi-Fi with the current SSID.
			if (networkInfo.getTypeName().equalsIgnoreCase("ethernet")) {
				mNetwork.setText(getString(R.string.system_eth_network));
			} else {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				// getSSID returns the name in double quotes when it decodes as UTF-8, so the text
				// reads as Wi-Fi followed by the quoted name in parentheses.
				mNetwork.setText("Wi-Fi" + " (" + wifiManager.getConnectionInfo().getSSID() + ")");
			}
		} else {
			mNetwork.setText(getString(R.string.network_unsuccuess));
		}

		mTimeZone.setText(getTimeZoneText());

		// Date and time are read once here and are not refreshed while the screen stays open.
		Date dateTime = Calendar.getInstance().getTime();
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(SystemState.this);

		// Both formats come from the user's settings, so the time follows the chosen 12- or
		// 24-hour style.
		mTime.setText(android.text.format.DateFormat.getTimeFormat(SystemState.this).format(
				dateTime));
		mDate.setText(dateFormat.format(dateTime));

		// 修改persist.sys.isfirststart为false
		SystemProperties.set("persist.sys.isfirststart", "false");
	}

	protected void onStop() {
		super.onStop();
		// Stopping ends the activity, so it is not returned to later.
		finish();
	}

	private void findViewsById() {

		mTimeZoneLayout = (LinearLayout) findViewById(R.id.time_zone_layout);
		mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
		mDateLayout = (LinearLayout) findViewById(R.id.date_layout);

		mLanguage = (TextView) findViewById(R.id.state_language);
		mNetwork = (TextView) findViewById(R.id.state_network);
		mTimeZone = (TextView) findViewById(R.id.state_time_zone);
		mDate = (TextView) findViewById(R.id.state_date);
		mTime = (TextView) findViewById(R.id.state_time);

		mDoneButton = (Button) findViewById(R.id.system_state_done);

		mTimeZoneLayout.setVisibility(View.VISIBLE);
		mTimeLayout.setVisibility(View.VISIBLE);
		mTimeLayout.setVisibility(View.VISIBLE);
		mDoneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// There are three outcomes. A matching product opens its own overscan screen.
				// Otherwise, when ConfigUtils reports display settings and the device is not the
				// listed one, the general overscan screen opens with isSettings false. Every path
				// finishes this activity.
				if (android.os.Build.PRODUCT.equalsIgnoreCase("onida")) {
					Intent intent = new Intent();
					ComponentName component = new ComponentName("com.android.settings",
							"com.android.settings.OnidaOverscanRatioSettings");
					intent.setComponent(component);
					startActivity(intent);
					SystemState.this.finish();
				} else {
					if (ConfigUtils.platformHasDisplaySettings()) {
					    if (ConfigUtils.getDevices().equals("pangoo_tv")) {
                            SystemState.this.finish();
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("isSettings", false);
                            ComponentName component = new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.OverscanRatioSettings");
                            intent.setComponent(component);
                            startActivity(intent);
                            SystemState.this.finish();
                        }
					} else {
						SystemState.this.finish();
					}
				}
			}

		});

	}

	/**
	 * Calendar.getInstance() uses the device's default time zone.
	 */
	private String getTimeZoneText() {
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		boolean daylight = timeZone.inDaylightTime(new Date());
		StringBuilder stringBuilder = new StringBuilder();
		// The offset is in milliseconds. It adds DST savings only when daylight time is in effect
		// right now. For example, 3600000 raw plus 3600000 DST is 7200000, shown
		// as "GMT+02:00".
		int offset = timeZone
				.getRawOffset()
				+ (daylight ? timeZone.getDSTSavings() : 0);
		// Appends the nine characters returned by formatOffset.
		stringBuilder.append(formatOffset(offset));
		return stringBuilder.toString();
	}

	private char[] formatOffset(int off) {
		// Integer division turns milliseconds into whole minutes, dropping seconds. For -19800000
		// that is -330; the sign goes in buf[3], and 330 becomes 05 hours and 30 minutes, giving
		// GMT-05:30.
		off = off / 1000 / 60;

		char[] buf = new char[9];
		buf[0] = 'G';
		buf[1] = 'M';
		buf[2] = 'T';

		if (off < 0) {
			buf[3] = '-';
			off = -off;
		} else {
			buf[3] = '+';
		}

		// Each part is written as two digits, so offsets under ten hours get a leading zero, as in
		// 05.
		int hours = off / 60;
		int minutes = off % 60;

		buf[4] = (char) ('0' + hours / 10);
		buf[5] = (char) ('0' + hours % 10);

		buf[6] = ':';

		buf[7] = (char) ('0' + minutes / 10);
		buf[8] = (char) ('0' + minutes % 10);

		return buf;
	}

	/**
	 * Both paths return true without calling super, so Back and every other key are consumed here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return true;
	}

}
