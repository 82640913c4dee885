/*
 * Models one Wi-Fi network row for a selectable list, built either from a scan result or from a
 * saved configuration. Later scans for the same SSID and security type are merged in through
 * update(ScanResult), and update(WifiInfo, state) marks whichever saved network the device is
 * connected to. compareTo orders rows as connected, then seen in a scan, then saved, then by
 * stronger signal, then by name. getView inflates a row showing the SSID, a signal-level image and
 * a lock state.
 */
package com.evrebex.setup.welcome;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.setup.welcome.CVWidget.CVListAdapter;

public class AccessPoint implements CVListAdapter.OnGetViewDelegate, Comparable<AccessPoint> {
	public String mSsid;
    private WifiConfiguration mConfig;
    /**
     * Security code shared by both getSecurity overloads: 0 open, 1 WEP, 2 PSK, 3 EAP or 802.1X.
     */
    public int mSecurity;
    /**
     * Integer.MAX_VALUE means no signal reading yet; getLevel maps it to -1.
     */
    private int mRssi;
    private NetworkInfo.DetailedState mState;
    private WifiInfo mInfo;
    
    private View mView = null;
    private TextView mSsidView = null;
    public int mNetworkId;
    private ImageView mSignalView = null;
    private static final int[] STATE_SECURED = {R.attr.state_encrypted};
    private static final int[] STATE_NONE = {};
    
    public AccessPoint(ScanResult result) {
        mSsid = result.SSID;
        mSecurity = getSecurity(result);
        // -1 marks a network with no saved configuration; update(WifiInfo, state) and compareTo
        // both rely on this sentinel.
        mNetworkId = -1;
        mRssi = result.level;
    }

    public AccessPoint(WifiConfiguration config) {
        mSsid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
        mSecurity = getSecurity(config);
        mNetworkId = config.networkId;
        mConfig = config;
        mRssi = Integer.MAX_VALUE;
    }

    /**
     * Returns true when the scan belongs to this network, so the caller can avoid adding a
     * duplicate row; only a stronger level replaces the stored one.
     */
    boolean update(ScanResult result) {
        if (mSsid.equals(result.SSID) && mSecurity == getSecurity(result)) {
            if (WifiManager.compareSignalLevel(result.level, mRssi) > 0) {
                mRssi = result.level;
            }
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(AccessPoint otherAccessPoint) {
        // The connected network is the only one holding an mInfo, so it sorts first.
        if (mInfo != otherAccessPoint.mInfo) return (mInfo != null) ? -1 : 1;

        // A real RSSI is a negative dBm value and the sentinel is the positive MAX_VALUE, so
        // differing signs mean only one side was seen in a scan; that side sorts first.
        if ((mRssi ^ otherAccessPoint.mRssi) < 0) {
            return (mRssi != Integer.MAX_VALUE) ? -1 : 1;
        }

        // Likewise, -1 against a real id of 0 or more differs in sign, so saved networks sort
        // before unsaved ones.
        if ((mNetworkId ^ otherAccessPoint.mNetworkId) < 0) {
            return (mNetworkId != -1) ? -1 : 1;
        }

        // The arguments are swapped so that the stronger signal gives a negative result and sorts
        // earlier.
        int difference = WifiManager.compareSignalLevel(otherAccessPoint.mRssi, mRssi);
        if (difference != 0) return difference;

        return mSsid.compareToIgnoreCase(otherAccessPoint.mSsid);
    }

    static public int getSecurity(WifiConfiguration config) {
        // PSK is checked first, so a configuration that allows both PSK and EAP is reported as 2.
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            return 2;
        }else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            return 3;
        }else if (config.wepKeys[0] != null){
            return 1;
        }
        return 0;  
    }

    static public int getSecurity(ScanResult result) {
        // Checked in the order WEP, PSK, EAP; for example, capabilities "[WPA2-PSK-CCMP][ESS]"
        // give 2.
        if (result.capabilities.contains("WEP")) {
            return 1;
        } else if (result.capabilities.contains("PSK")) {
            return 2;
        } else if (result.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;  
    }

    String removeDoubleQuotes(String string) {
        int length = string.length();
        // Strips only a matching pair of outer quotes; "\"Home\"" becomes "Home", while a lone
        // "\"" is returned unchanged.
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    WifiConfiguration getConfig() {
        return mConfig;
    }

    WifiInfo getInfo() {
        return mInfo;
    }

    NetworkInfo.DetailedState getState() {
        return mState;
    }

    void update(WifiInfo info, NetworkInfo.DetailedState state) {
        // Takes the live RSSI and state only when this saved network's id matches the connected
        // one; any other row drops stale connection info.
        if ((info != null) && (mNetworkId != -1) && (mNetworkId == info.getNetworkId())) {
            mRssi = info.getRssi();
            mInfo = info;
            mState = state;
        } else if (mInfo != null) {
            mInfo = null;
            mState = null;
        }
    }

    int getLevel() {
        if (mRssi == Integer.MAX_VALUE) {
            return -1;
        }
        // Buckets the RSSI into levels 0 to 3, which drive the signal image level.
        return WifiManager.calculateSignalLevel(mRssi, 4);
    }

	@Override
	public String getString() {
		return mSsid;
	}
	
    @Override
	public View getView(Context context){
		final LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Each call inflates a new row and keeps it in mView, so getTextView refers to the most
		// recently built view.
		mView = inflater.inflate(R.layout.access_point_view, null, false);
		
		mSsidView = (TextView) mView.findViewById(R.id.ssid_text);
		mSsidView.setText(mSsid);
		
		mSignalView = (ImageView) mView.findViewById(R.id.signal_image);
		mSignalView.setImageLevel(getLevel());
		// Any nonzero security code shows the encrypted drawable state.
		mSignalView.setImageState(mSecurity != 0 ? STATE_SECURED : STATE_NONE, true);
		return mView;
	}
    
    @Override
	public TextView getTextView(){
		// Returns null until getView has been called at least once.
		return mView != null ? ((TextView) mView.findViewById(R.id.ssid_text)) : null;
	}
}
