/*
 * Lets the user choose wired, wifi or skip during setup, switches on the chosen interface, and
 * then opens the wifi scanner, a result screen or the time zone picker. A pick sets a ready flag
 * and shows a progress dialog. Showing the dialog posts a 15-second timeout, and a short-delayed
 * message does the interface switch. Connectivity broadcasts, a wifi poll timer and the timeout
 * all feed mHandler on the main thread, and from there handleConnectiveStateChanged or
 * goToScannerWIFI. These share the network states refreshed by checkNetworkState and the two ready
 * flags, which cancelling the dialog clears.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrebex.setup.welcome.CVWidget.CVListAdapter;
import com.evrebex.setup.welcome.CVWidget.CVListView;
import com.evrebex.setup.welcome.CVWidget.OnCVListViewListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkChooser extends Activity implements OnCVListViewListener {

    private CVListView mNetworkList;
    private ArrayList<String> mArrayList;
    private ProgressDialog mProgressDialog;
    private ConnectivityManager mConnectivityManager;
    /**
     * Null until checkNetworkState first finds an ethernet network.
     */
    private NetworkInfo.State mEthernetState;
    /* set the default value */
    private int mWifiState = WifiManager.WIFI_STATE_UNKNOWN;
    private EthernetManager mEthernetManager;
    /**
     * The connecting-to prefix with a trailing space; the network name is appended when the dialog
     * is shown.
     */
    private String mWaittingMessage;
    private WifiManager mWifiManager;

    /**
     * Created on the first wifi attempt that has to wait, and cancelled when wifi comes up or the
     * activity is destroyed.
     */
    private Timer mTimer = null;

    /**
     * Runs on the Timer's own thread, so it only posts a message; the wifi check and any
     * navigation then happen on the main thread.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(23234);
        }
    };

    /**
     * Message codes in use: 23234 is a wifi poll tick, 2221 opens wifi, 2222 opens ethernet and
     * 2223 is the connection timeout.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 23234:
                goToScannerWIFI();
                break;
            case 2221:
                tryToOpenWifi();
                break;
            case 2222:
                tryToOpenEthernet();
                break;
            case 2223:
                handleConnectiveStateChanged();
                // The check runs before the cancel; cancelling then fires the cancel listener, so
                // an attempt that did not navigate ends here.
                mProgressDialog.cancel();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Acts only while a ready flag is set. Ethernet counts as success only when CONNECTED; until
     * then only the timeout (no 2223 left pending) reports its failure, so a broadcast from another
     * network going down does not. Wifi disabled leads to the failure screen and enabled leads to
     * the scanner. Any other wifi state waits for the next broadcast or the timeout.
     */
    protected void handleConnectiveStateChanged() {
        checkNetworkState();

        if (mReadyToOpenEthernet
                && (mEthernetState == State.CONNECTED || !mHandler.hasMessages(2223))) {
            Intent intent = new Intent(NetworkChooser.this, NetworkState.class);
            intent.putExtra("network_state_successful", mEthernetState == State.CONNECTED);
            intent.putExtra("network_is_wired",true);
            startActivity(intent);
            finish();
        }

        if (mReadyToOpenWifi && mWifiState == WifiManager.WIFI_STATE_DISABLED) {
            Intent intent = new Intent(NetworkChooser.this, NetworkState.class);
            intent.putExtra("network_state_successful", false);
            intent.putExtra("network_is_wired",false);
            startActivity(intent);
            finish();

        } else if (mReadyToOpenWifi && mWifiState == WifiManager.WIFI_STATE_ENABLED) {
            startActivity(new Intent(NetworkChooser.this, NetworkWifiScanner.class));
            finish();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("NetworkChooser", "onReceive action = " + action);
            // Both actions lead to the same state re-read; nothing in the broadcast itself is
            // used.
            if (action.equals(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)) {
                handleConnectiveStateChanged();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                handleConnectiveStateChanged();
            }
        }
    };
    /**
     * Set by enableWifi and enableEthernet and cleared only by the dialog's cancel listener; the
     * navigation checks act only while the matching flag is true.
     */
    private boolean mReadyToOpenWifi = false;
    private boolean mReadyToOpenEthernet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        mEthernetManager = (EthernetManager) this.getSystemService("ethernet");
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reads both states before the layout so the initial row selection can use them.
        checkNetworkState();
        setContentView(R.layout.network_chooser);

        findViewsById();
        mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setTitle(getResources().getString(R.string.waitting));
        mWaittingMessage = getResources().getString(R.string.connecting_to) + " ";

        mProgressDialog.setIndeterminate(true);
        // A cancelable dialog lets the back key end a wait, and that runs the cancel listener
        // below.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Posted every time the dialog appears, so each attempt, including a retry, gets
                // its own timeout window.
                mHandler.sendEmptyMessageDelayed(2223, 15 * 1000);// 15 seconds
            }
        });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // With both flags cleared and the timeout dropped, later broadcasts, polls and a
                // retry's own timeout no longer act on the cancelled attempt.
                mReadyToOpenWifi = false;
                mReadyToOpenEthernet = false;
                mHandler.removeMessages(2223);
            }
        });
        if (!getResources().getBoolean(17891343)) {
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        // Row 0 is preselected when ethernet is connected and row 1 when wifi is enabled.
        if (mEthernetState == State.CONNECTED) {
            mNetworkList.setDefaultSelection(0);
        } else if (mWifiState == WifiManager.WIFI_STATE_ENABLED) {
            mNetworkList.setDefaultSelection(1);
        } else {
            /*
             * it will priority use the ethernet network.
             */
            if (mEthernetManager.isEthCablePlugIn()) {
                // Switches interfaces without setting a ready flag or showing the dialog, so the
                // broadcasts that follow do not navigate.
                tryToOpenEthernet();
            }
            mNetworkList.setDefaultSelection(0);
        }
    };

    /**
     * The chosen string array fixes the row order that onItemClicked depends on: for a dongle the
     * rows are wifi and skip, otherwise ethernet, wifi and skip.
     */
    protected void findViewsById() {
        mNetworkList = (CVListView) findViewById(R.id.network_chooser_list);
        mArrayList = new ArrayList<String>();
        String[] networksStrings;
        Log.d("NetworkChooser", "device is :" + ConfigUtils.getDevices());
        if(Utils.isDongle()){
            networksStrings= getResources().getStringArray(R.array.network_chooser_dongle);
            Log.d("NetworkChooser", "dongle");
        }else{
            networksStrings= getResources().getStringArray(R.array.network_chooser);
            Log.d("NetworkChooser", "else");
        }

        for (int i = 0; i < networksStrings.length; i++) {
            mArrayList.add(networksStrings[i]);
        }
        mNetworkList.setAdapter(new CVListAdapter(this, mArrayList));
        mNetworkList.setOnCVListViewListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
        // Registered here and unregistered in onStop, which also finishes the activity.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(mReceiver);
        // Drops a pending timeout so it cannot fire after the activity has stopped.
        if (mHandler.hasMessages(2223)) {
            mHandler.removeMessages(2223);
        }
        super.onStop();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mNetworkList != null) {
            return mNetworkList.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * mEthernetState is taken from the network whose type name is "ethernet", in any case. If
     * there is none, the previous value stays, which is null at first.
     */
    protected void checkNetworkState() {
        // The wifi state is refreshed on every call, whatever the ethernet result.
        mWifiState = mWifiManager.getWifiState();
        /*
         * this is just for ethernet.
         */
        Log.i("NetworkChooser", "checkNetworkState getAllNetworkInfo");
        NetworkInfo[] networks = mConnectivityManager.getAllNetworkInfo();
        for (int i = 0; i < networks.length; i++)
        {
            NetworkInfo tempNet = networks[i];
            Log.i("NetworkChooser", "checkNetworkState network info type name = " + tempNet.getTypeName());
            // If several networks carry this type name, the last one in the array sets the state.
            if (tempNet.getTypeName().equalsIgnoreCase("ethernet")) {
                mEthernetState = tempNet.getState();
            }
        }
        Log.i("NetworkChooser", "checkNetworkState mEthernetState = " + mEthernetState);
    }
    

    /**
     * Returns true only when wifi was not enabled and setWifiEnabled(true) reported success.
     * Ethernet is disabled first so the two interfaces are not on together. Any exception is
     * printed and gives false.
     */
    public boolean tryToOpenWifi() {
        boolean opened = false;
        checkNetworkState();
        try {
            if (mWifiState != WifiManager.WIFI_STATE_ENABLED) {
                mEthernetManager.setEthEnabled(false);
                opened = mWifiManager.setWifiEnabled(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return opened;
    }

    public boolean tryToOpenEthernet() {
        // Returns true when it asked for ethernet on and wifi off, and false when ethernet was
        // already connected or a call threw.
        boolean opened = true;
        checkNetworkState();
        try {
            if (mEthernetState != State.CONNECTED) {
                mEthernetManager.setEthEnabled(true);
                mWifiManager.setWifiEnabled(false);
            } else {
                opened = false;
            }
        } catch (Exception e) {
            Log.e("NetworkChooser", "tryToOpenEthernet", e);
            opened = false;
        }
        return opened;
    }

    @Override
    public void onItemClicked(int i) {
        // A dongle offers wifi (0) and skip (1). Otherwise row 0 is ethernet, row 1 wifi and row 2
        // skip.
        if (Utils.isDongle()) {
            switch (i) {
            case 0:
                enableWifi();
                break;
            case 1:
               
                goNextStep(TimeZonePickerActivity.class);

                break;
            default:
                break;
            }
        } else {
            switch (i) {
                case 0:
                    // Without a plugged cable the pick only shows a notice and no attempt starts.
                    if (mEthernetManager.isEthCablePlugIn()) {
                        enableEthernet();
                    } else {
                        Toast.makeText(this, R.string.notice_eth_plug_in, Toast.LENGTH_SHORT).show();
                    }
                    break;
                    
                case 1:
                    enableWifi();
                    break;

                case 2:
                    goNextStep(TimeZonePickerActivity.class);
                    break;

                default:
                    break;
            }
        }
    }

    private void enableEthernet() {
        checkNetworkState();
        mReadyToOpenEthernet = true;
        if (mEthernetState == State.CONNECTED) {
            // Already connected with the ready flag set, so this goes straight to the success
            // screen without the dialog.
            handleConnectiveStateChanged();
        } else {
            mProgressDialog.setMessage(mWaittingMessage + "ETHERNET");
            mProgressDialog.show();
            // The switch runs 100 ms later on the main thread, after show() has returned.
            mHandler.sendEmptyMessageDelayed(2222, 100);
        }
    }

    private void enableWifi() {
        checkNetworkState();
        // Wifi that is already on skips the dialog and the poll and goes directly to the scanner.
        if (mWifiState == WifiManager.WIFI_STATE_ENABLED) {
            startActivity(new Intent(NetworkChooser.this, NetworkWifiScanner.class));
            finish();
        } else {
            mHandler.sendEmptyMessageDelayed(2221, 100);
            mReadyToOpenWifi = true;
            mProgressDialog.setMessage(mWaittingMessage + "WIFI");
            mProgressDialog.show();
            // Polls wifi state every 500 ms, starting after 2000 ms, until goToScannerWIFI sees it
            // enabled. The one task is scheduled once; a later pick reuses the running poll.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(timerTask, 2000, 500);
            }
        }
    }

    public void goToScannerWIFI() {
        mWifiState = mWifiManager.getWifiState();
        // A cancelled attempt (ready flag cleared) does not move on.
        if (mReadyToOpenWifi && mWifiState == WifiManager.WIFI_STATE_ENABLED) {
            // Stops the poll and closes the dialog before leaving; the activity finishes right
            // after.
            mTimer.cancel();
            mProgressDialog.cancel();
            startActivity(new Intent(NetworkChooser.this, NetworkWifiScanner.class));
            finish();
        }
    }

    /**
     * Finishes after starting the target, so going back does not return to this chooser.
     */
    private void goNextStep(Class<?> clz) {
        Intent intent = new Intent(NetworkChooser.this, clz);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // The timer and dialog are cleaned up only if a wifi attempt created the timer.
        if (mTimer != null) {
            mTimer.cancel();
            mProgressDialog.cancel();
            mTimer=null;
        }
        timerTask = null;
        super.onDestroy();
    }
}
