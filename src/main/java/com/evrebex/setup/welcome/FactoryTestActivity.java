/*
 * Runs a factory test screen that shows pass or reject results for USB ports, the external SD
 * card, the ethernet link, build details, MAC address, serial number, HDCP key and Bluetooth
 * signal, while looping a test video from a USB drive. onCreate shows the rows this hardware
 * needs, switches Wi-Fi off and ethernet on where ethernet exists, and starts the video. onStart
 * posts two handler messages: 100 rechecks USB, SD and ethernet every 2 seconds, and 200 fills in
 * the fixed details once. onResume starts a Bluetooth scan whose receiver sets the bluetooth row.
 * onPause undoes the status bar and Bluetooth changes and finishes the activity, and onStop clears
 * all pending handler messages.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

public class FactoryTestActivity extends Activity {

    /**
     * Read once at class load; each entry listed under this directory is treated as one mounted
     * USB drive by getVideoPath, showUSBCheckResult and isCheckSerialNum.
     */
    private static final String USB_ROOT_DIR = SystemProperties.get("ro.cvte.root.usb");
    private static final String EXTERNAL_SD_ROOT_DIR = SystemProperties.get("ro.cvte.root.external_sd");

    /**
     * Opaque ARGB green used for passing results; failures use Color.RED.
     */
    private final int GREEN = 0XFF00CF00;
    private MediaPlayer mMediaPlayer = null;
    private VideoView mVideoView;
    /**
     * Number of USB ports expected, default 1; rows and checks exist only for 1 to 4.
     */
    private int mUSBNumber = SystemProperties.getInt("cvte.stb.usb.number", 1);
    private boolean mSupportExternalSD = SystemProperties.getBoolean("cvte.support.external_sd", true);
    public EthernetManager mEthernetManager = null;
    private WifiManager mWifiManager = null;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message 100 reposts itself and so polls for as long as the activity is started;
            // message 200 is sent once per onStart.
            switch (msg.what) {
                case 100:
                    showUSBCheckResult(mUSBNumber);
                    // Restarts playback on any poll that finds the video stopped; when no test
                    // video was found, mVideoView stays null and this is skipped.
                    if ((mVideoView != null) && !mVideoView.isPlaying()) {
                        mVideoView.start();
                    }
                    // The SD card passes only while a file or directory named sdcard_factory_test
                    // exists at the SD root.
                    File sdcardFactoryTest =
                            new File(EXTERNAL_SD_ROOT_DIR + "/sdcard_factory_test");
                    if (sdcardFactoryTest.exists()) {
                        showTestResult(true, R.id.sdcard, R.string.factory_test_sdcard);
                    } else {
                        showTestResult(false, R.id.sdcard, R.string.factory_test_sdcard);
                    }

                    ConnectivityManager connectivityManager;
                    connectivityManager = (ConnectivityManager)getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo[] = connectivityManager.getAllNetworkInfo();
                    for (int i = 0; i < networkInfo.length; i++) {
                        // Only the first network whose type name, lowercased, is "ethernet" is
                        // reported; if there is none, the ethernet row keeps its earlier text.
                        if (networkInfo[i].getTypeName().toLowerCase().equals("ethernet")) {
                            showTestResult(networkInfo[i].isConnected(),
                                    R.id.ethernet_network, R.string.factory_test_ethernet);
                            break;
                        }
                    }

                    // Keeps the 2-second poll going until onStop removes all messages.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(100), 2000);
                    break;

                case 200:
                    // This form of showTestResult appends to the view's current text, so each of
                    // these rows gets its value once per message 200.
                    showTestResult(R.id.android_version, android.os.Build.VERSION.RELEASE);
                    showTestResult(R.id.build_date, android.os.Build.DISPLAY);
                    showTestResult(R.id.mac_address, getEthernetMacAddress());
                    showTestResult(R.id.serial_number, Utils.getSerialNumber());
                    showTestResult(Utils.hasHDCPKey(), R.id.hdcp_key, R.string.factory_test_hdcp_key);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remembers the property's first value; if it was false it is set to true now and set back
        // to false in onPause.
        mIsStatusbarHided = SystemProperties.getBoolean("persist.sys.hideStatusBar", true);
        if (!mIsStatusbarHided) {
            SystemProperties.set("persist.sys.hideStatusBar", "true");
        }
        setContentView(R.layout.factory_test_activity);
        findViews();
        mEthernetManager = (EthernetManager)getSystemService("ethernet");
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mEthernetManager == null) {
            Log.d("FactoryTestActivity","mEthernetManager == null");
        }
        // On hardware with ethernet, Wi-Fi is turned off and ethernet enabled before any checks
        // run.
        if (Utils.hwHasEthernet()) {
            if (mWifiManager.isWifiEnabled()) {
                mWifiManager.setWifiEnabled(false);
            }
            mEthernetManager.setEthEnabled(true);
        }
        // The video is set up only when some drive holds test.mkv at its root.
        String moviePathString = getVideoPath();
        Log.d("into onCreate()", "moivePathString is: " + moviePathString);
        if (moviePathString != null) {
            mVideoView = (VideoView)findViewById(R.id.video_view);
            mVideoView.setVideoPath(moviePathString);
            // Each completion looks up the video path again and restarts playback, so the video
            // repeats while a drive still holds it.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("into onCompletion()", "repeate!!!!!!");
                    Toast.makeText(FactoryTestActivity.this, "Repeat",
                            Toast.LENGTH_LONG).show();
                    String path = getVideoPath();
                    if (path != null) {
                        mVideoView.setVideoPath(path);
                        mVideoView.start();
                    }
                }
            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("into onError()", "video playing error!!!!!!");
                    // Returning false leaves the error to VideoView's default handling.
                    return false;
                }
            });
            mVideoView.start();
        }
    }

    /**
     * Shows each expected port as failed, then as many ports as drives found as passed, counting
     * from usb1. Both switches fall through on purpose, so case 3 also covers ports 2 and 1.
     */
    private void showUSBCheckResult(int usbNumber) {
        File[] files = new File(USB_ROOT_DIR).listFiles();
        // The drive count is capped at usbNumber; a directory that cannot be listed counts as 0.
        // Example: usbNumber 3 with 2 entries gives 2, so usb1 and usb2 pass and usb3 is rejected;
        // with 5 entries it gives 3.
        int existedUsb = files == null ? 0 : files.length > usbNumber ? usbNumber : files.length;
        // Mark every expected port as failed first, then mark the detected ones as passed
        switch (usbNumber) {
            case 4:
                showTestResult(false, R.id.usb4, R.string.factory_test_usb4);
            case 3:
                showTestResult(false, R.id.usb3, R.string.factory_test_usb3);
            case 2:
                showTestResult(false, R.id.usb2, R.string.factory_test_usb2);
            case 1:
                showTestResult(false, R.id.usb1, R.string.factory_test_usb1);
        }
        // A count of 0 matches no case, so every expected port stays rejected.
        switch (existedUsb) {
            case 4:
                showTestResult(true, R.id.usb4, R.string.factory_test_usb4);
            case 3:
                showTestResult(true, R.id.usb3, R.string.factory_test_usb3);
            case 2:
                showTestResult(true, R.id.usb2, R.string.factory_test_usb2);
            case 1:
                showTestResult(true, R.id.usb1, R.string.factory_test_usb1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The poll and the one-time info update both start 2 seconds after the activity becomes
        // visible.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(100), 2000);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(200), 2000);
    }

    private boolean mIsStatusbarHided;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Best RSSI seen in the current scan; it is reset to Short.MIN_VALUE when discovery starts.
     */
    private short mBluetoothRssi = 0;
    /**
     * Lets the passing Bluetooth text be appended only once per startBluetoothTest.
     */
    private boolean mHasDisplayedResult = false;
    private IntentFilter mBluetoothIntentFilter;

    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.hwHasBluetooth()) {
            startBluetoothTest();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the status bar property only if onCreate changed it.
        if (!mIsStatusbarHided) {
            SystemProperties.set("persist.sys.hideStatusBar", "false");
        }
        if (Utils.hwHasBluetooth()) {
            stopBluetoothTest();
        }
        // The activity finishes whenever it leaves the foreground, so each test run needs a fresh
        // launch.
        finish();
    }
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // A Home key press sets result code 1100 for the caller; the event is still dispatched
            // normally.
            setResult(1100, null);
        }
        return super.dispatchKeyEvent(event);
    };

    /**
     * Replaces the row text with the port label followed by the pass or reject string, colored
     * green or red.
     */
    void showTestResult(boolean isPass, int viewRes, int portNameRes) {
        TextView textView = (TextView)findViewById(viewRes);
        String portName = getResources().getString(portNameRes);
        String result;
        if (isPass) {
            result = getResources().getString(R.string.factory_test_pass);
            textView.setTextColor(GREEN);
        } else {
            result = getResources().getString(R.string.factory_test_reject);
            textView.setTextColor(Color.RED);
        }
        textView.setText(portName + result);
    }

    /**
     * Appends to the row's existing text: a non-null value in green, or the reject string in red
     * when the value is null.
     */
    void showTestResult(int viewRes, String resultString) {
        TextView textView = (TextView)findViewById(viewRes);
        if (resultString != null) {
            textView.setTextColor(GREEN);
            textView.setText(textView.getText() + resultString);
        } else {
            textView.setTextColor(Color.RED);
            String result = getResources().getString(R.string.factory_test_reject);
            textView.setText(textView.getText() + result);
        }
    }

    @Override
    protected void onStop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        // Ends the polling that onStart began.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }
    /**
     * Uses the MAC address from Utils and falls back to the one stored in NAND; if both are null,
     * the row shows reject.
     */
    private String getEthernetMacAddress() {
        String address = Utils.getEthernetMacAddress();
        if (address == null) {
            address = Utils.getEthernetMacAddressFromNand();
        }
        return address;
    }

    /**
     * Returns the path of the first test.mkv found at a drive root, in listFiles order, or null
     * when the root cannot be listed or no drive has the file.
     */
    private String getVideoPath() {
        String videoPath = null;
        File[] fileList = new File(USB_ROOT_DIR).listFiles();
        if (fileList == null) {
            return null;
        }

        for (File file : fileList) {
            videoPath = file.getAbsolutePath() + "/test.mkv";
            if (new File(videoPath).exists()) {
                return videoPath;
            }
        }

        return null;
    }

    /**
     * Only makes rows visible, never hides them; the usb switch falls through, so mUSBNumber 3
     * shows usb3 and usb2.
     */
    private void findViews() {
        TextView usb2 = (TextView) findViewById(R.id.usb2);
        TextView usb3 = (TextView) findViewById(R.id.usb3);
        TextView usb4 = (TextView) findViewById(R.id.usb4);

        switch (mUSBNumber) {
            case 4:
                usb4.setVisibility(View.VISIBLE);
            case 3:
                usb3.setVisibility(View.VISIBLE);
            case 2:
                usb2.setVisibility(View.VISIBLE);
        }

        TextView sdcard = (TextView) findViewById(R.id.sdcard);
        if (mSupportExternalSD) {
            sdcard.setVisibility(View.VISIBLE);
        }

        TextView ethernet = (TextView) findViewById(R.id.ethernet_network);
        TextView mac = (TextView) findViewById(R.id.mac_address);
        // The cvt_force_show_mac property shows the MAC row even without ethernet hardware, but it
        // leaves the ethernet row alone.
        if (SystemProperties.getBoolean("cvt_force_show_mac", false)) {
            mac.setVisibility(View.VISIBLE);
        } else if (Utils.hwHasEthernet()) {
            ethernet.setVisibility(View.VISIBLE);
            mac.setVisibility(View.VISIBLE);
        }

        TextView serialNum = (TextView) findViewById(R.id.serial_number);
        if (isCheckSerialNum()) {
            serialNum.setVisibility(View.VISIBLE);
        }

        TextView bluetooth = (TextView) findViewById(R.id.bluetooth);
        if (Utils.hwHasBluetooth()) {
            bluetooth.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when any drive root has either serial-number marker file. A root that cannot be listed
     * makes files null, and the resulting exception is caught and gives false.
     */
    private boolean isCheckSerialNum() {
        try {
            File fileUsb = new File(USB_ROOT_DIR);
            File[] files = fileUsb.listFiles();
            if (files.length == 0) {
                return false;
            }

            for (File f : files) {
                File fileNandSN;
                File fileForceSN;
                String usbDirectory = f.getAbsolutePath();
                fileNandSN = new File(usbDirectory + "/factory_serial_number_burning_nand");
                fileForceSN =
                        new File(usbDirectory + "/factory_serial_number_force_burning_nand");
                if (fileNandSN.exists() || fileForceSN.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("FactoryTest", e.toString());
        }
        return false;
    }

    /**
     * The receiver is registered before the adapter is enabled, so it receives the STATE_ON
     * broadcast that starts discovery. If the adapter is already on, discovery starts here.
     */
    private void startBluetoothTest() {
        mHasDisplayedResult = false;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothIntentFilter = new IntentFilter();
        mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mBroadcastReceiver, mBluetoothIntentFilter);

        if (!mBluetoothAdapter.isEnabled()) {
            Log.d("FactoryTestActivity", "onResume: mBluetoothAdapter.enable");
            mBluetoothAdapter.enable();
        } else {
            Log.d("FactoryTestActivity", "onResume: mBluetoothAdapter.startDiscovery");
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Must pair with startBluetoothTest, because unregisterReceiver runs every time; the adapter
     * is disabled only if it is on.
     */
    private void stopBluetoothTest() {
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter.disable();
        }
        unregisterReceiver(mBroadcastReceiver);
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("2 Bluetooth+++++++++++***********", "onReceive++++++++*********");
            final String action = intent.getAction();
            // An ERROR state shows reject; STATE_ON starts the scan that a newly enabled adapter
            // needs.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                Log.d("FactoryTestActivity", "BluetoothAdapter state: " + state);
                switch (state) {
                    case BluetoothAdapter.ERROR:
                        showTestResult(R.id.bluetooth, null);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mBluetoothAdapter.startDiscovery();
                        break;
                }
            }

            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // When the RSSI extra is missing, the Short.MIN_VALUE default can never beat the
                // stored maximum.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Log.d("FactoryTestActivity", "Bluetooth RSSI: " + rssi);
                // A device strong enough to pass was found, no need to keep scanning
                if (rssi > mBluetoothRssi) {
                    mBluetoothRssi = rssi;
                    // Threshold check: -75 is above -81, so the scan is cancelled and
                    // DISCOVERY_FINISHED reports a pass; -81 itself does not pass.
                    if (mBluetoothRssi > -81) {
                        mBluetoothAdapter.cancelDiscovery();
                    }
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d("FactoryTestActivity", "onReceive: ACTION_DISCOVERY_FINISHED");
                // A pass appends "(RSSI:n) " and the pass string; any other outcome of a finished
                // scan appends reject.
                if ((mBluetoothRssi > -81) && (!mHasDisplayedResult)) {
                    mHasDisplayedResult = true;
                    String passString = "(RSSI:" + mBluetoothRssi + ") "
                                        + getResources().getString(R.string.factory_test_pass);
                    showTestResult(R.id.bluetooth, passString);
                } else {
                    showTestResult(R.id.bluetooth, null);
                }
            }
            if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d("FactoryTestActivity", "onReceive: ACTION_DISCOVERY_STARTED");
                // Each scan is judged only on devices found after it started.
                mBluetoothRssi = Short.MIN_VALUE;
            }
        }
    };

}
