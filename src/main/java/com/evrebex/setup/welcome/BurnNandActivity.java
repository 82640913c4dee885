/*
 * Takes an Ethernet MAC address typed or scanned in as key events, writes it through the sysfs key
 * files and reads it back to confirm it was stored. onStart asks
 * Utils.getEthernetMacAddressFromNand whether a MAC is already stored and sets mHasEthernatMAC.
 * onResume then moves on, and so does a successful burn. It goes to BurnHDCPKeyActivity when an
 * HDCP key file path exists but no key is stored, otherwise to WifiTestActivity. Until a MAC is
 * stored, onKeyDown builds the address in ethernetMAC with colons inserted, and Enter validates,
 * writes and verifies it.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

public class BurnNandActivity extends Activity {

	private TextView textView = null;
	private TextView mInputTextView = null;
	private TextView mBaordTextView = null;
	/**
	 * Set by any key other than a hex digit, Enter, Delete or a lock or shift key. The next Enter
	 * then discards the buffer instead of validating it.
	 */
	private boolean mErrorHappened = false;
	/**
	 * Once true, onKeyDown hands every key to the framework and onResume leaves the screen.
	 */
	private boolean mHasEthernatMAC = false;
	/**
	 * Input buffer in colon form, for example AB:CD:EF:01:23:45, which is 17 characters.
	 */
	private String ethernetMAC = "";
	/**
	 * Name of the device that sent the last key. A key from a different device clears the buffer.
	 */
	private String mDeviceName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the system property is set, LatinIME becomes the default input method before the
		// layout is shown.
		if(SystemProperties.getBoolean("cvt_sw_inputmethod_latin", false)) {
			Settings.Secure.putString(this.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD,
				"com.android.inputmethod.latin/.LatinIME");
		}

		setContentView(R.layout.burn_mac_activity);
		textView = (TextView) findViewById(R.id.burn_ethernet_mac);
		mInputTextView = (TextView) findViewById(R.id.input_ethernet_mac);
		mBaordTextView = (TextView) findViewById(R.id.board_ethernet_mac);
	}

	@Override
	protected void onStart() {
		String macAddress = Utils.getEthernetMacAddressFromNand();
		// Two spaces blank out any text left from a previous start. The board line is only filled
		// when a stored MAC is found.
		mInputTextView.setText("  ");
		mBaordTextView.setText("  ");
		if (macAddress != null) {
			textView.setText(getResources().getString(R.string.burn_ethernet_mac_exist));
			mBaordTextView.setText("BoardMac=" + macAddress);
			mHasEthernatMAC = true;
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Runs after onStart has set the flag, so a board that already has a MAC skips input
		// entirely.
		if (mHasEthernatMAC) {
			if (Utils.getHDCPKeyFilePath() != null && !Utils.hasHDCPKey()) {
				startActivity(new Intent(this, BurnHDCPKeyActivity.class));
			} else {
				startActivity(new Intent(this, WifiTestActivity.class));
			}
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means that leaving this screen, including by starting the next
		// activity, removes it from the back stack.
		finish();
	}

	/**
	 * Writes the bytes of cmd to the given file and closes it. Any exception is only logged, so
	 * callers learn the outcome by reading the key back.
	 */
	private void writeSysFile(String cmd, String syspath) {
		try (FileOutputStream fs = new FileOutputStream(syspath)) {
			byte[] buf_cmd = cmd.getBytes();
			fs.write(buf_cmd, 0, cmd.length());
		} catch (Exception e) {
			Log.e("writeSysFile", "Can not write sys file!" + e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true, so Back is consumed without reaching super while no MAC is stored.
		boolean ret = true;
		if (mHasEthernatMAC) {
			ret = super.onKeyDown(keyCode, event);
		} else if (keyCode != KeyEvent.KEYCODE_BACK) {
			String deviceName = "";
			try {
				// InputDevice.getDevice returns null for an unknown id. The resulting exception is
				// swallowed and the name stays empty.
				deviceName = InputDevice.getDevice(event.getDeviceId()).getName();
			} catch (Exception e) {
			}
			// Keys from this named device go straight to the framework and never enter the buffer.
			if(deviceName.equals("cvt_iptv_ir_decoder")) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				Log.d("BurnNandActivity", "KEY CODE:" + keyCode);
				if (!deviceName.equals(mDeviceName)) {
					mDeviceName = deviceName;
					ethernetMAC = "";
					Log.d("BurnNandActivity", "Input deivce changed, restart it.");
				}
				if (((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9))
						|| ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_F))) {
					// Adds a colon before every third character. After "AB" the length is 2, and 2
					// % 3 == 2, so the next digit C gives "AB:C".
					if (ethernetMAC.length() % 3 == 2) {
						ethernetMAC = ethernetMAC + ":";
					}
					// Caps growth: typing past 17 characters stops adding digits at length 20 or
					// 21. Enter rejects any such buffer because its length is not 17.
					if (ethernetMAC.length() < 20) {
						if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
							// KEYCODE_0..9 and KEYCODE_A..F are consecutive, so the offset from
							// the first code indexes the matching character.
							ethernetMAC = ethernetMAC + "0123456789".charAt(keyCode - KeyEvent.KEYCODE_0);
						} else {
							ethernetMAC = ethernetMAC + "ABCDEF".charAt(keyCode - KeyEvent.KEYCODE_A);
						}
						mInputTextView.setText("InputMac=" + ethernetMAC);
					}
				} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) | (keyCode == KeyEvent.KEYCODE_ENTER)) {
					int i = 0;
					// A pending error clears the buffer. Length 0 then falls through to the scan
					// error branch below.
					if (mErrorHappened) {
						mErrorHappened = false;
						ethernetMAC = "";
						mInputTextView.setText("InputMac=" + ethernetMAC);
						Toast.makeText(BurnNandActivity.this,
								getResources().getString(R.string.illegel_chars_scanned),
								Toast.LENGTH_SHORT).show();
					} else {
						// Positions 0, 3, 6, … must be 0-9 or A-F. The next loop checks positions
						// 1, 4, 7, … and the one after requires colons at 2, 5, 8, ….
						for (i = 0; i < ethernetMAC.length(); i += 3) {
							if (((ethernetMAC.charAt(i) < '0') || (ethernetMAC.charAt(i) > '9'))
									&& ((ethernetMAC.charAt(i) < 'A') || (ethernetMAC.charAt(i) > 'F'))) {
								ethernetMAC = "";
								mInputTextView.setText("InputMac=" + ethernetMAC);
								Toast.makeText(BurnNandActivity.this,
										getResources().getString(R.string.illegel_chars_scanned),
										Toast.LENGTH_SHORT).show();
							}
						}
						for (i = 1; i < ethernetMAC.length(); i += 3) {
							if (((ethernetMAC.charAt(i) < '0') || (ethernetMAC.charAt(i) > '9'))
									&& ((ethernetMAC.charAt(i) < 'A') || (ethernetMAC.charAt(i) > 'F'))) {
								ethernetMAC = "";
								mInputTextView.setText("InputMac=" + ethernetMAC);
								Toast.makeText(BurnNandActivity.this,
										getResources().getString(R.string.illegel_chars_scanned),
										Toast.LENGTH_SHORT).show();
							}
						}
						for (i = 2; i < ethernetMAC.length(); i += 3) {
							if (ethernetMAC.charAt(i) != ':') {
								ethernetMAC = "";
								mInputTextView.setText("InputMac=" + ethernetMAC);
								Toast.makeText(BurnNandActivity.this,
										getResources().getString(R.string.illegel_chars_scanned),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// Only six pairs plus five colons, exactly 17 characters, go on to burning.
					if (ethernetMAC.length() == 17) {
						// Reads again before writing, so a MAC already on the board is kept and
						// the flow moves on.
						String macAddress = Utils.getEthernetMacAddressFromNand();
						if (macAddress != null) {
							textView.setText(getResources().getString(R.string.burn_ethernet_mac_exist));
							mHasEthernatMAC = true;
							ethernetMAC = "";
							mBaordTextView.setText("BoardMac=" + macAddress);
							if (Utils.getHDCPKeyFilePath() != null && !Utils.hasHDCPKey()) {
								startActivity(new Intent(this, BurnHDCPKeyActivity.class));
							} else {
								startActivity(new Intent(this, WifiTestActivity.class));
							}
							finish();
						} else {
							try {
								// Writes the key name "mac" first, then the value without colons,
								// so AB:CD:EF:01:23:45 is written as ABCDEF012345.
								writeSysFile("mac", "/sys/class/aml_keys/aml_keys/key_name");
								writeSysFile(ethernetMAC.replaceAll(":", ""), "/sys/class/aml_keys/aml_keys/key_write");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Verifies by reading back and comparing, ignoring case, with the
							// typed colon form.
							macAddress = Utils.getEthernetMacAddressFromNand();
							if (macAddress != null) {
								if (macAddress.equalsIgnoreCase(ethernetMAC)) {
									textView.setText(getResources().getString(R.string.burn_ethernet_mac_success));
									mBaordTextView.setText("BoardMac=" + ethernetMAC);
									mHasEthernatMAC = true;
									if (Utils.getHDCPKeyFilePath() != null && !Utils.hasHDCPKey()) {
										startActivity(new Intent(this, BurnHDCPKeyActivity.class));
									} else {
										startActivity(new Intent(this, WifiTestActivity.class));
									}
									finish();
								} else {
									textView.setText(getResources().getString(R.string.burn_ethernet_mac_error));
									mHasEthernatMAC = false;
									ethernetMAC = "";
									mBaordTextView.setText("BoardMac=" + ethernetMAC);
								}
							} else {
								ethernetMAC = "";
								textView.setText(getResources().getString(R.string.burn_ethernet_mac_error));
								// No value could be read back, so the board line shows an all-zero
								// placeholder.
								mBaordTextView.setText("BoardMac=00:00:00:00:00:00");
								mHasEthernatMAC = false;
							}
						}
					} else {
						// Any length other than 17, including a buffer just cleared by validation,
						// ends here.
						ethernetMAC = "";
						textView.setText(getResources().getString(R.string.scan_ethernet_mac_error));
						mInputTextView.setText("InputMac=" + ethernetMAC);
					}
				} else if (keyCode == KeyEvent.KEYCODE_DEL) {
					// Removes the last character, and also a colon left at the end. "AB:C" becomes
					// "AB", so the next digit adds the colon again through the rule above.
					if (ethernetMAC.length() > 1) {
						ethernetMAC = ethernetMAC.substring(0, ethernetMAC.length() - 1);
						if (ethernetMAC.charAt(ethernetMAC.length() - 1) == ':') {
							ethernetMAC = ethernetMAC.substring(0, ethernetMAC.length() - 1);
						}
					} else
						ethernetMAC = "";
					mInputTextView.setText("InputMac=" + ethernetMAC);
				} else {
					// Lock and shift keys are ignored. Any other key sets the error flag, which is
					// reported at the next Enter.
					switch (keyCode) {
					case KeyEvent.KEYCODE_CAPS_LOCK:
					case KeyEvent.KEYCODE_NUM_LOCK:
					case KeyEvent.KEYCODE_SHIFT_RIGHT:
					case KeyEvent.KEYCODE_SHIFT_LEFT:
						break;
					default:
						mErrorHappened = true;
					}
				}
				// Handled keys still go to super, so the framework's result is returned.
				ret = super.onKeyDown(keyCode, event);
			}
		}
		return ret;
	}
}
