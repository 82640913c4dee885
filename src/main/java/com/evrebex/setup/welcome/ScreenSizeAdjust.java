/*
 * Full-screen landscape screen where the user nudges the four edges of a display rectangle a pixel
 * at a time, using on-screen arrow buttons or the D-pad, and saves them as system settings.
 * onCreate sets the window flags, places the buttons from the measured display size, then loads
 * the saved edges, and onStop writes all four back. The center button or key toggles between
 * moving edges outward and inward, and Back or the return button go to LanguagePicker.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

public class ScreenSizeAdjust extends Activity {
	private ImageButton mButtonLeft = null;

	private ImageButton mButtonRight = null;

	private ImageButton mButtonUp = null;

	private ImageButton mButtonDown = null;

	private ImageButton mButtonMode = null;

	private ImageButton mButtonReturn = null;

	/**
	 * Display size in pixels, filled by getScreenInformation before initItems positions the
	 * buttons from it.
	 */
	private int mScreenWidth = 0;

	private int mScreenHeight = 0;

	/**
	 * The edges start from the saved ones, read back in initGlobalState, else from 0,0 to
	 * 1920x1080, whatever the real display size is.
	 */
	private int mCurrentLeft = 0;

	private int mCurrentTop = 0;

	private int mCurrentRight = 1920;

	private int mCurrentBottom = 1080;

	/**
	 * Pixels an edge moves per arrow press or button click.
	 */
	private int xStep = 1;

	private int yStep = 1;

	private final String TAG = "ScreenSizeAdjust";

	/**
	 * Keys under which the four edges are read in initGlobalState and written in onStop.
	 */
	private final String FULL_SCREEN_LEFT_POSITION = "full_screen_left_position";

	private final String FULL_SCREEN_RIGHT_POSITION = "full_screen_right_position";

	private final String FULL_SCREEN_TOP_POSITION = "full_screen_top_position";

	private final String FULL_SCREEN_BOTTOM_POSITION = "full_screen_bottom_position";

	/**
	 * Arrow direction: 1 moves each edge outward, growing the rectangle, and -1 moves it inward,
	 * shrinking it. It starts at -1, and only the center or Enter key flips it.
	 */
	private int mScaleMode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Window features must be requested before setContentView, so this stays above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setBackgroundDrawableResource(R.drawable.main_bg);

		setContentView(R.layout.adjust_screen_size);

		// initUI looks up the buttons, so it needs the layout set just above.
		initUI();
		initGlobalState();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means a return to this screen starts over in onCreate, reloading the
		// edges that onStop saved.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Full screen left position:" + mCurrentLeft);
		Log.d(TAG, "Full screen right position:" + mCurrentRight);
		Log.d(TAG, "Full screen top position:" + mCurrentTop);
		Log.d(TAG, "Full screen bottom position:" + mCurrentBottom);
	}

	/**
	 * All four edges are written on every stop; unchanged ones keep the values read back.
	 */
	protected void onStop() {
		super.onStop();
		ContentResolver resolver = getContentResolver();
		Settings.System.putInt(resolver, FULL_SCREEN_LEFT_POSITION,
				mCurrentLeft);
		Settings.System.putInt(resolver, FULL_SCREEN_RIGHT_POSITION,
				mCurrentRight);
		Settings.System.putInt(resolver, FULL_SCREEN_TOP_POSITION, mCurrentTop);
		Settings.System.putInt(resolver, FULL_SCREEN_BOTTOM_POSITION,
				mCurrentBottom);

		Log.d(TAG, "Full screen left position:" + mCurrentLeft);
		Log.d(TAG, "Full screen right position:" + mCurrentRight);
		Log.d(TAG, "Full screen top position:" + mCurrentTop);
		Log.d(TAG, "Full screen bottom position:" + mCurrentBottom);

	}

	private void getScreenInformation() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		Log.d(TAG, "Screen width:" + mScreenWidth);
		Log.d(TAG, "Screen height:" + mScreenHeight);
	}

	private void initItems() {
		mButtonLeft = (ImageButton) findViewById(R.id.ButtonLeft);
		mButtonRight = (ImageButton) findViewById(R.id.ButtonRight);
		mButtonUp = (ImageButton) findViewById(R.id.ButtonUp);
		mButtonDown = (ImageButton) findViewById(R.id.ButtonDown);
		mButtonReturn = (ImageButton) findViewById(R.id.ButtonReturn);
		mButtonMode = (ImageButton) findViewById(R.id.ButtonMode);

		mButtonLeft.getBackground().setAlpha(0);
		mButtonRight.getBackground().setAlpha(0);
		mButtonUp.getBackground().setAlpha(0);
		mButtonDown.getBackground().setAlpha(0);
		mButtonMode.getBackground().setAlpha(0);
		mButtonReturn.getBackground().setAlpha(0);

		int tenthWidth = mScreenWidth / 10;
		int tenthHeight = mScreenHeight / 10;

		int itemLocationX = 0;
		int itemLocationY = 0;

		// Each button is centered on a point by subtracting about half its size. The left arrow
		// sits at 2/10 of the width and half the height: on 1920x1080 that is x 384-87 = 297, y
		// 540-49 = 491.
		itemLocationX = mScreenWidth * 2 / 10 - 87;
		itemLocationY = mScreenHeight / 2 - 49;
		AbsoluteLayout.LayoutParams leftALP = new AbsoluteLayout.LayoutParams(
				177, 98, itemLocationX, itemLocationY);
		mButtonLeft.setLayoutParams(leftALP);

		// The right arrow mirrors the left at 8/10 of the width: 1536-87 = 1449 on a 1920-wide
		// screen.
		itemLocationX = mScreenWidth * 8 / 10 - 87;
		itemLocationY = mScreenHeight / 2 - 49;
		AbsoluteLayout.LayoutParams rightALP = new AbsoluteLayout.LayoutParams(
				177, 98, itemLocationX, itemLocationY);
		mButtonRight.setLayoutParams(rightALP);

		itemLocationX = (mScreenWidth / 2) - 78;
		// The up and down arrows sit on the vertical center line at 2/10 and 8/10 of the height.
		// On 1080 rows that gives y 216-70 = 146 and 864-70 = 794.
		itemLocationY = mScreenHeight * 2 / 10 - 70;
		AbsoluteLayout.LayoutParams upALP = new AbsoluteLayout.LayoutParams(
				155, 140, itemLocationX, itemLocationY);
		mButtonUp.setLayoutParams(upALP);

		itemLocationX = (mScreenWidth / 2) - 78;
		itemLocationY = mScreenHeight * 8 / 10 - 70;
		AbsoluteLayout.LayoutParams downALP = new AbsoluteLayout.LayoutParams(
				155, 140, itemLocationX, itemLocationY);
		mButtonDown.setLayoutParams(downALP);

		itemLocationX = (mScreenWidth / 2) - 66;
		itemLocationY = (mScreenHeight / 2) - 66;
		AbsoluteLayout.LayoutParams modeALP = new AbsoluteLayout.LayoutParams(
				132, 131, itemLocationX, itemLocationY);
		mButtonMode.setLayoutParams(modeALP);

		// The return button keeps a 50-pixel margin from the right and bottom edges: 1920-129 =
		// 1791 and 1080-128 = 952.
		itemLocationX = mScreenWidth - 79 - 50;
		itemLocationY = mScreenHeight - 78 - 50;

		AbsoluteLayout.LayoutParams returnALP = new AbsoluteLayout.LayoutParams(
				79, 78, itemLocationX, itemLocationY);
		mButtonReturn.setLayoutParams(returnALP);
		// With no focusable button, the D-pad keys have no focused button to move between and go
		// to onKeyDown.
		mButtonLeft.setFocusable(false);
		mButtonRight.setFocusable(false);
		mButtonUp.setFocusable(false);
		mButtonDown.setFocusable(false);
		mButtonMode.setFocusable(false);
		mButtonReturn.setFocusable(false);

		// Clicks reuse the key handler with a null event; the arrow and center cases never read
		// the event.
		mButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
			}
		});

		mButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
			}
		});

		mButtonUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
			}
		});

		mButtonDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
			}
		});

		mButtonMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
			}
		});

		mButtonReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same outcome as the Back key: open LanguagePicker and finish.
				Intent intent = new Intent(ScreenSizeAdjust.this,
						LanguagePicker.class);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initGlobalState() {
		ContentResolver resolver = getContentResolver();
		// Each key falls back to the field's current value when absent, so a missing key leaves
		// that edge at its default while any keys present are applied.
		mCurrentLeft = Settings.System.getInt(resolver, FULL_SCREEN_LEFT_POSITION, mCurrentLeft);
		mCurrentRight = Settings.System.getInt(resolver, FULL_SCREEN_RIGHT_POSITION, mCurrentRight);
		mCurrentTop = Settings.System.getInt(resolver, FULL_SCREEN_TOP_POSITION, mCurrentTop);
		mCurrentBottom = Settings.System.getInt(resolver, FULL_SCREEN_BOTTOM_POSITION,
				mCurrentBottom);
	}

	private void initUI() {
		getScreenInformation();
		initItems();
	}

	/**
	 * Returns true for every key, including those handed to super in the default case, whose
	 * result is dropped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, LanguagePicker.class);
			startActivity(intent);
			finish();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Mode 1 uses actions 1 to 4, which grow the rectangle, and mode -1 uses 5 to 8, which
			// shrink it. With the defaults, Right in mode -1 is action 5 and moves the right edge
			// from 1920 to 1919.
			if (mScaleMode == 1) {
				scaleScreen(1);
			} else if (mScaleMode == -1) {
				scaleScreen(5);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (mScaleMode == 1) {
				scaleScreen(2);
			} else if (mScaleMode == -1) {
				scaleScreen(6);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mScaleMode == 1) {
				scaleScreen(3);
			} else if (mScaleMode == -1) {
				scaleScreen(7);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mScaleMode == 1) {
				scaleScreen(4);
			} else if (mScaleMode == -1) {
				scaleScreen(8);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Negation only swaps 1 and -1, so the mode never holds another value and one of the
			// arrow branches above always applies. The arrow images change to show the new
			// direction.
			mScaleMode = -mScaleMode;

			if (mScaleMode == 1) {
				mButtonLeft.setImageResource(R.drawable.left_out);
				mButtonRight.setImageResource(R.drawable.right_out);
				mButtonUp.setImageResource(R.drawable.up_out);
				mButtonDown.setImageResource(R.drawable.down_out);
			} else if (mScaleMode == -1) {
				mButtonLeft.setImageResource(R.drawable.left_in);
				mButtonRight.setImageResource(R.drawable.right_in);
				mButtonUp.setImageResource(R.drawable.up_in);
				mButtonDown.setImageResource(R.drawable.down_in);
			}
			break;
		default:
			super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Changes only the fields, by one step per call; the new edges reach Settings.System in
	 * onStop. Actions outside 1 to 8 change nothing but still print the rectangle.
	 */
	public void scaleScreen(int action) {
		switch (action) {
		case 1:
			mCurrentRight += xStep;
			break;
		case 2:
			mCurrentLeft -= xStep;
			break;
		case 3:
			mCurrentTop -= yStep;
			break;
		case 4:
			mCurrentBottom += yStep;
			break;
		case 5:
			mCurrentRight -= xStep;
			break;
		case 6:
			mCurrentLeft += xStep;
			break;
		case 7:
			mCurrentTop += yStep;
			break;
		case 8:
			mCurrentBottom -= yStep;
			break;
		default:
			break;
		}

		System.out.println("current Rect: left@" + mCurrentLeft + ",top@"
				+ mCurrentTop + ",right@" + mCurrentRight + ",bottom@"
				+ mCurrentBottom);
	}
}
