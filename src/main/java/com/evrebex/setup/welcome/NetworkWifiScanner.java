/*
 * Lists nearby and saved Wi-Fi networks in a setup step and connects to the one the user picks.
 * The broadcast receiver registered in onResume sends scan and network-id events to
 * handleAccessPointAvailable, which rebuilds mAccessPoints and the list adapter. It sends
 * supplicant and network state events to handleStateChanged, which moves on to
 * TimeZonePickerActivity once a connection started from this screen reaches CONNECTED. The inner
 * Scanner handler repeats scans every 20 seconds. mHandler's message 1000, posted 60 seconds after
 * the progress dialog shows, reports a wrong password and forgets the attempted network.
 */
package com.evrebex.setup.welcome;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.KeyguardManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrebex.setup.welcome.CVWidget.CVListAdapter;
import com.evrebex.setup.welcome.CVWidget.CVListView;
import com.evrebex.setup.welcome.CVWidget.OnCVListViewListener;

import java.util.ArrayList;
import java.util.List;

public class NetworkWifiScanner extends Activity implements DialogInterface.OnClickListener, OnCVListViewListener {

	private WifiManager mWifiManager;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION
					.equals(action)) {
				updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				handleAccessPointAvailable();
			} else if (WifiManager.NETWORK_IDS_CHANGED_ACTION.equals(action)) {
				handleAccessPointAvailable();
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				// Supplicant states are converted to a DetailedState, so supplicant and network
				// events both go through handleStateChanged.
				handleStateChanged(WifiInfo
						.getDetailedStateOf((SupplicantState) intent
								.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)));
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				handleStateChanged(((NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO))
						.getDetailedState());
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				handleStateChanged(null);
			}
		}
	};
	private final Scanner mScanner = new Scanner();
	/**
	 * Holds the access points in list order: indexes 0 to size-1 of the list view map straight to
	 * this list, and the two extra rows follow.
	 */
	private ArrayList<AccessPoint > mAccessPoints = new ArrayList<AccessPoint>();
	private WifiConfiguration mWifiConfig;
	private WifiInfo mLastInfo;
	private DetailedState mLastState;
	private WifiDialog mDialog;
	private AccessPoint mSelected;
	private int mKeyStoreNetworkId;
	/**
	 * Set only by connect and cleared by the dialog click handler and by cancelling the progress
	 * dialog; handleStateChanged moves to the next step only while it is true.
	 */
	private boolean mHasClicked = false;
	private ProgressDialog mProgressDialog;
	private String mWaitingMessage;
	private ExtentationListViewItem mAddWifiItem;
	private ExtentationListViewItem mSkipItem;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Timeout path: if neither cancel nor onStop removed the message within 60 s of the
			// progress dialog showing, the password is treated as wrong, every saved config with
			// the selected SSID is removed, and the password dialog reopens.
			case 1000:
				mProgressDialog.cancel();
			Toast.makeText(getApplicationContext(), getString(R.string.password_error), Toast.LENGTH_SHORT).show();
			List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
			if (configs != null) {
				for (WifiConfiguration config : configs) {
					// Saved SSIDs carry surrounding double quotes, so "\"Home\"" becomes Home
					// before it is compared with the unquoted mSsid.
					String configSsid = config.SSID.replaceAll("\"", "");
					if (configSsid.equals(mSelected.mSsid)) {
						forget(config.networkId);
					}
				}
			}
			showDialog(mSelected, false);
			break;
			}
		}
	};

	private ProgressBar mProgressBar;
	private TextView mScanningTips;

	private CVListView mAccessPointsList;
	private ScrollView mAccessPointsScroll;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.network_wifi_scanner);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mAddWifiItem = new ExtentationListViewItem();
		mAddWifiItem.setTitle(getResources().getString(R.string.wifi_add_network));
		mSkipItem = new ExtentationListViewItem();
		mSkipItem.setTitle(getResources().getString(R.string.network_skip));
		// One progress dialog is built here and reused for every connection attempt; connect only
		// changes its message.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(this.getResources().getString(R.string.waitting));
		mWaitingMessage = getResources().getString(R.string.connecting_to) + " ";
		mProgressDialog.setIndeterminate(true); 
		mProgressDialog.setCancelable(true);   
		mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Each time the dialog is shown a fresh 60000 ms timeout is queued, so a second
				// attempt gets its own full minute.
				mHandler.sendEmptyMessageDelayed(1000, 60000);
			}
		});
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing the flag stops a later CONNECTED from advancing to the next step after
				// the user gave up, and dropping the timeout stops it reporting a wrong password.
				mHasClicked = false;
				mHandler.removeMessages(1000);
				if(mSelected != null)
					forget(mSelected.mNetworkId);
			}
		});
		// The window behind the progress dialog is blurred only when this boolean resource is
		// false.
		if(!this.getResources().getBoolean(17891343)){
			mProgressDialog.getWindow().addFlags ( android.view.WindowManager.LayoutParams.FLAG_BLUR_BEHIND );
		}
		findViewsById();
		// Queues the first scan tick at once; Scanner.handleMessage then reschedules itself every
		// 20 s.
		mScanner.sendEmptyMessage(0);

	}

	protected void updateWifiState(int state) {
		if (state == WifiManager.WIFI_STATE_ENABLED) {
			handleAccessPointAvailable();
		} else {
			// Any state other than ENABLED calls pause, which keeps scanning while the list is
			// still empty.
			mScanner.pause();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The custom list gets the first chance at every key; keys it does not handle fall back to
		// the Activity default.
		if (mAccessPointsList.onKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saved configurations go in first, then each scan result is merged: a result that updates any
	 * existing entry is not added again. Example: saved Home plus results Home and Cafe gives
	 * Home, Cafe.
	 */
	protected void handleAccessPointAvailable() {
		//add scanned AccessPoints to a temp ArrayList
		ArrayList<AccessPoint> tempList = new ArrayList<AccessPoint>();

		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// A CURRENT network is shown as ENABLED, so enableNetworks, which skips ENABLED
				// configs, does not call enableNetwork on it again.
				if (config.status == WifiConfiguration.Status.CURRENT) {
					config.status = WifiConfiguration.Status.ENABLED;
				}
				AccessPoint accessPoint = new AccessPoint(config);
				accessPoint.update(mLastInfo, mLastState);
				tempList.add(accessPoint);
			}
		}

		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// Ignore hidden and ad-hoc networks.
				if (result.SSID == null || result.SSID.length() == 0
						|| result.capabilities.contains("[IBSS]")) {
					continue;
				}

				boolean found = false;
				for (AccessPoint accessPoint : tempList) {
					// The loop does not stop at the first match, so every entry sharing the SSID
					// receives the result.
					if (accessPoint.update(result)) {
						found = true;
					}
				}
				if (!found) {
					tempList.add(new AccessPoint(result));
				}
			}
		}
		// compare temp list and original list
		mAccessPoints.clear();
		// SSIDs kept in the same order as mAccessPoints so the old selection can be found by name
		// after the rebuild.
		ArrayList<String> accessPointsName = new ArrayList<String>();
		for (AccessPoint accessPoint : tempList) {
			mAccessPoints.add(accessPoint);
			accessPointsName.add(accessPoint.mSsid);
		}
		if (mAccessPointsList.getAdapter() == null || !accessPointsName.equals(mAccessPointsList.getAdapter())) {
			// The highlighted text is read before the adapter is replaced. Example: Cafe selected
			// at index 1, new list Home, Office, Cafe gives index 2. A name not found, such as an
			// extra row, falls back to 0.
			String selectionItem = mAccessPointsList.getSelectionText();
			ArrayList<CVListAdapter.OnGetViewDelegate> delegateList = new ArrayList<CVListAdapter.OnGetViewDelegate>();
			for (CVListAdapter.OnGetViewDelegate item : mAccessPoints){
				delegateList.add(item);
			}

			// The add-network and skip rows are appended after the access points; onItemClicked
			// depends on this order.
			CVListAdapter adapter = new CVListAdapter(delegateList, this);
			adapter.addItem(mAddWifiItem);
			adapter.addItem(mSkipItem);
			mAccessPointsList.setAdapter(adapter);
			int selection = accessPointsName.indexOf(selectionItem); 
			if(selection < 0) 
				selection = 0;
			mAccessPointsList.setDefaultSelection(selection); 
			// With a non-empty list, pause hides the scanning indicator and pushes the next scan
			// 20 s out.
			mScanner.pause();
			mAccessPointsList.invalidate();
		}
	}

	/**
	 * mLastState is only overwritten when the new state is non-null.
	 */
	protected void handleStateChanged(DetailedState state) {  
		// Only SCANNING keeps the scan loop running; every other state restarts the 20 s wait.
		if (state.equals(DetailedState.SCANNING)) {
			mScanner.resume();
		} else {
			mScanner.pause();

			if (state == DetailedState.OBTAINING_IPADDR) {
				mScanner.pause();
			}
			// Connection info is refreshed on each non-scanning state, so the next rebuild marks
			// the current network.
			mLastInfo = mWifiManager.getConnectionInfo();
			if (state != null) {
				mLastState = state;
			}

			// Requiring mHasClicked means a CONNECTED event for a network joined before this
			// screen opened does not skip the step.
			if (mHasClicked
					&& state == DetailedState.CONNECTED) {
				mProgressDialog.dismiss();
				if (mDialog != null)
					mDialog.dismiss();
				startActivity(new Intent(NetworkWifiScanner.this, TimeZonePickerActivity.class));
				finish();
			}
		}

	}

	protected void findViewsById() { 
		mAccessPointsList = (CVListView) findViewById(R.id.access_points_chooser_list);

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar_wifi_scanning);
		mScanningTips = (TextView) findViewById(R.id.wifi_chooser_scanning);

		mAccessPointsScroll = (ScrollView) findViewById(R.id.access_points_chooser_scroll);
		// The list scrolls inside this ScrollView, and clicks reach onItemClicked through the
		// activity as listener.
		mAccessPointsList.setScrollerView(mAccessPointsScroll); 
		mAccessPointsList.setOnCVListViewListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered here and unregistered in onStop; because onStop also finishes the activity,
		// the pair runs once per screen.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onStop() {
		unregisterReceiver(mReceiver);
		if(mHandler.hasMessages(1000)){
			mHandler.removeMessages(1000);
		}

		mScanner.pause();
		super.onStop();
		finish();
	}

	/**
	 * Plain text row used for the add-network and skip entries. getView inflates a new row on each
	 * call, returns null when no title is set, and keeps the last view for getTextView.
	 */
	private final class ExtentationListViewItem implements CVListAdapter.OnGetViewDelegate{
		String mTitle = null;
		private TextView mView;

		public ExtentationListViewItem() {
		}

		public void setTitle(String title){
			mTitle = title;
		}

		@Override
		public String getString() {
			return mTitle;
		}

		@Override
		public View getView(final Context context) {
			View convertView = null;
			if(mTitle != null){
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item, null, false);
				mView = (TextView)convertView;
				mView.setText(mTitle);
			}
			return convertView;
		}

		@Override
		public TextView getTextView() {
			return mView;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 builds a WifiApDialog from mWifiConfig, which onItemClicked reads beforehand; any
		// other id gives no dialog.
		if( id == 1)
			return new WifiApDialog(this, this, mWifiConfig);
		else
			return null;
	}

	@Override
	public void onItemClicked(int clickedItemIndex){ 
		// Items after the access points are "add network" and "skip"
		if ((clickedItemIndex -mAccessPoints.size()) >= 0){ 
			// Offset from the end of the access points: with 3 networks, index 3 gives 0 and opens
			// an empty dialog in edit mode; index 4 or more skips the step.
			switch(clickedItemIndex -mAccessPoints.size()){ 
			case 0:
				showDialog(null, true); 
				break;
			default:
				gotoNextStep(); 
				break;
			}
		} else {  
			mWifiConfig = mWifiManager.getWifiApConfiguration();
			AccessPoint accessPoint = mAccessPoints.get(clickedItemIndex);
			// Saved network
			if (accessPoint.mNetworkId != -1) {
				// A saved network whose key store is locked behind the keyguard only triggers the
				// keyguard dismiss request here; nothing else happens on this click.
				if (!requireKeyStore(accessPoint.getConfig())){
					if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
							&& mWifiManager.getConnectionInfo() != null
							&& mWifiManager.getConnectionInfo().getSSID() != null
							&& mWifiManager.getConnectionInfo().getSSID().replaceAll("\"", "").equals(accessPoint.mSsid)){
						// Already connected to this SSID, so no dialog is needed.
						gotoNextStep(); 
					} else {
						mSelected = accessPoint;
						showDialog(accessPoint, false);
					}
				}
			} else if (accessPoint.mSecurity == 0) {
				// Open network: connect without asking for a password
				mSelected = accessPoint;
				WifiConfiguration config = new WifiConfiguration();
				// WifiConfiguration expects the SSID in double quotes.
				config.SSID = AccessPoint.convertToQuotedString(accessPoint.mSsid);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				int networkId = mWifiManager.addNetwork(config);
				mWifiManager.enableNetwork(networkId, false);
				connect(networkId, accessPoint.mSsid);
			} else{
				showDialog(accessPoint, false);
			}
		}
	}

	private void gotoNextStep(){
		Intent intent;
		if(Utils.isDongle()){
			intent = new Intent(NetworkWifiScanner.this, TimeZonePickerActivity.class);
		}else{
			intent = new Intent(NetworkWifiScanner.this, TimeZonePickerActivity.class);
		}
		startActivity(intent);
		// finish drops this screen from the back stack.
		finish(); 
	}

	private void connect(int networkId, String SSID) {
		// The flag is set before the connect calls so that the CONNECTED event they cause is acted
		// on.
		mHasClicked = true;
		mProgressDialog.setMessage(mWaitingMessage + SSID);
		mProgressDialog.show();
		WifiConfiguration config = new WifiConfiguration();
		config.networkId = networkId;
		// Only the network id is set, then the list is saved and rebuilt before connecting through
		// the listener.
		mWifiManager.updateNetwork(config);
		saveNetworks();
		mWifiManager.connect(config, mConnectListener);
		mWifiManager.reconnect();
	}

	private void enableNetworks() {
		// Enables every saved config not already ENABLED; false leaves other networks enabled too.
		for (int i = mAccessPoints.size() - 1; i >= 0; --i) {
			WifiConfiguration config = mAccessPoints.get(i).getConfig();
			if (config != null && config.status != WifiConfiguration.Status.ENABLED) {
				mWifiManager.enableNetwork(config.networkId, false);
			}
		}
	}

	/**
	 * Enables, persists, then rebuilds the list; connect and forget both pass through here.
	 */
	private void saveNetworks() {
		enableNetworks();
		mWifiManager.saveConfiguration();
		handleAccessPointAvailable();
	}

	private boolean requireKeyStore(WifiConfiguration config) {
		// Returns true only when the config needs the key store and the keyguard is locked. It
		// then records the id and asks to dismiss the keyguard so callers can stop.
		if (WifiDialog.requireKeyStore(config) && getSystemService(KeyguardManager.class).isKeyguardLocked()) {
			mKeyStoreNetworkId = config.networkId;
			getSystemService(KeyguardManager.class).requestDismissKeyguard(this, null);
			return true;
		}
		return false;
	}

	private void showDialog(AccessPoint accessPoint, boolean edit) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// mSelected is set even to null for the add-network dialog, so later code checks it for
		// null.
		mSelected = accessPoint;
		mDialog = new WifiDialog(this, this, accessPoint, edit);
		mDialog.show();
	}

	public void onClick(DialogInterface dialog, int button) {

		// Any dialog button clears the flag; connect sets it again when a connection is started.
		mHasClicked = false;

		if (button == DialogInterface.BUTTON_NEUTRAL && mSelected != null) {
			forget(mSelected.mNetworkId);
		} else if (button == DialogInterface.BUTTON_POSITIVE && mDialog != null) {
			// A null config means the dialog changed nothing, so the selected saved network is
			// connected as it is.
			WifiConfiguration config = mDialog.getConfig();
			if(config == null){
				if (mSelected != null && !requireKeyStore(mSelected.getConfig())) {
					connect(mSelected.mNetworkId, mSelected.mSsid);
				}
			} else {
				if (config.networkId != -1) {
					if (mSelected != null) {
						mWifiManager.updateNetwork(config);
						saveNetworks();
						connect(mSelected.mNetworkId, mSelected.mSsid);
					}
				} else {
					int networkId = mWifiManager.addNetwork(config);
					if (networkId != -1) {
						mWifiManager.enableNetwork(networkId, false);
						config.networkId = networkId;
						// Networks added from the add-network row, or ones needing a locked key
						// store, are only saved, not connected.
						if (mDialog.edit || requireKeyStore(config)) {
							saveNetworks();
						} else {
							connect(networkId, mSelected.mSsid);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Success needs no action because progress arrives through the broadcasts; a failure only
	 * shows a toast.
	 */
	private WifiManager.ActionListener mConnectListener = new WifiManager.ActionListener() {
		public void onSuccess() {
		}
		public void onFailure(int reason) {
			Toast.makeText(NetworkWifiScanner.this,
					R.string.wifi_failed_connect_message,
					Toast.LENGTH_SHORT).show();
		}
	};

	private void forget(int networkId) {
		mWifiManager.removeNetwork(networkId);
		// Saving right after removal persists the change and refreshes the list.
		saveNetworks();
	}

	/**
	 * Message 0 is the scan tick. resume queues one only when none is pending, so two loops never
	 * run at once.
	 */
	private class Scanner extends Handler {
		private int mRetry = 0;

		void resume() {
			if (!hasMessages(0)) { 
				sendEmptyMessage(0);
				mProgressBar.setVisibility(View.VISIBLE);
				mScanningTips.setVisibility(View.VISIBLE);
			}
		}

		void pause() {
			// An empty list keeps scanning at once instead of waiting.
			if (mAccessPoints.size() == 0){
				resume();
			} else {
				mProgressBar.setVisibility(View.GONE);
				mRetry = 0;
				mScanningTips.setVisibility(View.GONE);
				removeMessages(0);
				// Replaces any pending tick with one 20 seconds out.
				sendEmptyMessageDelayed(0, 20 * 1000);
			}
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == 0) {
				mProgressBar.setVisibility(View.VISIBLE);
				mScanningTips.setVisibility(View.VISIBLE);
				if (mWifiManager.startScan()) {
					mRetry = 0;
				} else if (++mRetry >= 3) {
					mRetry = 0;
				}
				// Every tick reschedules itself, whether or not startScan succeeded, until onStop
				// removes it.
				sendEmptyMessageDelayed(0, 20 * 1000);
				mProgressBar.setVisibility(View.VISIBLE);
				mScanningTips.setVisibility(View.VISIBLE);
			}
		}
	}


}
