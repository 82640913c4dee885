/*
 * Takes a serial number typed or scanned in as 0-9 and A-Z key events, writes it through the sysfs
 * key files and reads it back through Utils.getSerialNumber. When a serial is already stored, the
 * screen goes to Welcome. An IS_FORCE extra makes it ignore the stored serial and burn anyway. On
 * Enter, checkSerial applies the character rules and optional prefix and length properties. A
 * buffer of 2 to 31 characters is then hex-encoded with Utils.stringToHex, written and compared
 * with the read-back value. Unlike the MAC screen, onStop does not finish the activity.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;

public class BurnSerialNumActivity extends Activity {

	private TextView mInputTitle = null;
	private TextView mInputTextView = null;
	private TextView mBaordTextView = null;
	private boolean mErrorHappened = false;
	private boolean mHasSerialNumber = false;
	/**
	 * When true, onStart, onResume and Enter all ignore a serial already on the board.
	 */
	private boolean mIsForceBurning = false;
	private String serialNumber = "";
	private String mDeviceName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.burn_serial_num_activity);
		mInputTitle = (TextView) findViewById(R.id.burn_serial_num);
		mInputTextView = (TextView) findViewById(R.id.input_serial_num);
		mBaordTextView = (TextView) findViewById(R.id.board_serial_num);

		// getExtras returns null when the intent has no extras, and then forcing stays off.
		Bundle data = getIntent().getExtras();
		if(data != null) {
			mIsForceBurning = data.getBoolean("IS_FORCE", false);
		}
	}

	@Override
	protected void onStart() {
		// This local shadows the serialNumber field, so the typed buffer is not touched here.
		String serialNumber = Utils.getSerialNumber();
		mInputTextView.setText("  ");
		mBaordTextView.setText("  ");
		if (!mIsForceBurning && (serialNumber != null)) {
			mInputTitle.setText(getResources().getString(R.string.burn_serial_num_exist));
			mBaordTextView.setText("BoardSerialNum=" + serialNumber);
			mHasSerialNumber = true;
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		// A forced run stays on this screen even when a serial exists.
		if (!mIsForceBurning && mHasSerialNumber) {
			startActivity(new Intent(this, Welcome.class));
			finish();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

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
		boolean ret = true;
		if (mHasSerialNumber) {
			ret = super.onKeyDown(keyCode, event);
		} else if (keyCode != KeyEvent.KEYCODE_BACK) {
			String deviceName = "";
			try {
				deviceName = InputDevice.getDevice(event.getDeviceId()).getName();
			} catch (Exception e) {
			}
			// Keys from this named device bypass the buffer and go to the framework.
			if(deviceName.equals("cvt_iptv_ir_decoder")) {
				ret = super.onKeyDown(keyCode, event);
			} else {
				if (!deviceName.equals(mDeviceName)) {
					mDeviceName = deviceName;
					serialNumber = "";
					Log.d("BurnSerialNumActivity", "Input deivce changed, restart it.");
				}
				if (((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9))
						|| ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z))) {
					// The buffer holds at most 32 characters. KEYCODE_A..Z are consecutive, so the
					// offset indexes the letter table.
					if (serialNumber.length() < 32) {
						if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
							serialNumber = serialNumber + "0123456789".charAt(keyCode - KeyEvent.KEYCODE_0);
						} else {
							serialNumber = serialNumber + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(keyCode - KeyEvent.KEYCODE_A);
						}
						mInputTextView.setText("InputSerialNum=" + serialNumber);
					}
				} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) | (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// A key flagged earlier as illegal discards the input. The cleared buffer then
					// fails the length check below.
					if (mErrorHappened) {
						mErrorHappened = false;
						serialNumber = "";
						mInputTextView.setText("InputSerialNum=" + serialNumber);
						Toast.makeText(BurnSerialNumActivity.this,
								getResources().getString(R.string.illegel_chars_scanned),
								Toast.LENGTH_SHORT).show();
					} else {
						// May clear serialNumber. The length check that follows then sends it to
						// the scan error branch.
						checkSerial();
					}
					// Accepts 2 through 31 characters. A single character or a full 32-character
					// buffer gets the scan error.
					if ((serialNumber.length() > 1) && (serialNumber.length() < 32)) {
						String boardSerialNumber = Utils.getSerialNumber();
						if (!mIsForceBurning && (boardSerialNumber != null)) {
							mInputTitle.setText(getResources().getString(R.string.burn_serial_num_exist));
							mHasSerialNumber = true;
							serialNumber = "";
							mBaordTextView.setText("BoardSerialNum=" + boardSerialNumber);
							startActivity(new Intent(this, Welcome.class));
							finish();
						} else {
							try {
								// Writes the key name first, then the hex form of the text. The
								// read-back value is compared with the plain typed text, ignoring
								// case.
								writeSysFile("serial_number", "/sys/class/aml_keys/aml_keys/key_name");
								writeSysFile(Utils.stringToHex(serialNumber),
										"/sys/class/aml_keys/aml_keys/key_write");
							} catch (Exception e) {
								e.printStackTrace();
							}
							boardSerialNumber = Utils.getSerialNumber();
							if (boardSerialNumber != null) {
								if (boardSerialNumber.equalsIgnoreCase(serialNumber)) {
									mInputTitle.setText(getResources().getString(R.string.burn_serial_num_success));
									mBaordTextView.setText("BoardSerialNum=" + boardSerialNumber);
									mHasSerialNumber = true;
									// Only this success path adds IS_BURNED_SERIAL_NUM=true. The
									// already-stored paths start Welcome without extras.
									Intent intent = new Intent(this, Welcome.class);
									Bundle bundle = new Bundle();
									bundle.putBoolean("IS_BURNED_SERIAL_NUM", true);
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
								} else {
									mInputTitle.setText(getResources().getString(R.string.burn_serial_num_error));
									mHasSerialNumber = false;
									serialNumber = "";
									mBaordTextView.setText("BoardSerialNum=" + serialNumber);
								}
							} else {
								serialNumber = "";
								mInputTitle.setText(getResources().getString(R.string.burn_serial_num_error));
								mBaordTextView.setText("BoardSerialNum=");
								mHasSerialNumber = false;
							}
						}
					} else {
						serialNumber = "";
						mInputTitle.setText(getResources().getString(R.string.scan_serial_num_error));
						mInputTextView.setText("InputSerialNum=" + serialNumber);
					}
				} else if (keyCode == KeyEvent.KEYCODE_DEL) {
					// Delete simply drops the last character, since serials have no separators.
					if (serialNumber.length() > 1) {
						serialNumber = serialNumber.substring(0, serialNumber.length() - 1);
					} else
						serialNumber = "";
					mInputTextView.setText("InputSerialNum=" + serialNumber);
				} else {
					// Lock and shift keys are ignored. Any other key marks the input as illegal
					// until the next Enter.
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
				ret = super.onKeyDown(keyCode, event);
			}
		}
		return ret;
	}

	/**
	 * Clears the buffer and shows a toast when a character falls outside 0-9 or A-Z, when the
	 * prefix differs, or when the length differs. An empty prefix property or a length of 0 turns
	 * that check off. With prefix "AB" and length 10, "AB12345678" passes, "AC12345678" is cleared
	 * and "AB123" is cleared.
	 */
	public void checkSerial() {
		int i = 0;
		for (i = 0; i < serialNumber.length(); i++) {
			if (((serialNumber.charAt(i) < '0') || (serialNumber.charAt(i) > '9'))
					&& ((serialNumber.charAt(i) < 'A') || (serialNumber.charAt(i) > 'Z'))) {
				serialNumber = "";
				mInputTextView.setText("InputSerialNum=" + serialNumber);
				Toast.makeText(BurnSerialNumActivity.this,
						getResources().getString(R.string.illegel_chars_scanned),
						Toast.LENGTH_SHORT).show();
			}
		}
		if (serialNumber.length() > 0) {
			String pre = SystemProperties.get("ro.serialnum.customer.start", "");
			if (pre.length() > 0 && !serialNumber.startsWith(pre)) {
				serialNumber = "";
				mInputTextView.setText("InputSerialNum=" + serialNumber);
				Toast.makeText(BurnSerialNumActivity.this,
						getResources().getString(R.string.illegel_chars_start),
						Toast.LENGTH_SHORT).show();
			}
			int num = SystemProperties.getInt("ro.serialnum.customer.length", 0);
			if (num > 0 && serialNumber.length() != num) {
				serialNumber = "";
				mInputTextView.setText("InputSerialNum=" + serialNumber);
				Toast.makeText(BurnSerialNumActivity.this,
						getResources().getString(R.string.illegel_chars_length),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
