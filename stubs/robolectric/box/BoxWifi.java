/*
 * Stand-in for the box's Wi-Fi service (WifiManager), on top of Robolectric's. As on the box:
 * an updateNetwork or connect given a configuration that names only a network id means the saved
 * network as it is; a connect to a network in range (its SSID among the scan results) connects it
 * and sends NETWORK_STATE_CHANGED_ACTION with a CONNECTED Wi-Fi NetworkInfo, while one out of
 * range never connects; a connect given an id that names no saved network connects and sends
 * nothing, and tells its listener onFailure(FAILURE_INVALID_ARGS); reconnect leaves the connection
 * as it is; switching Wi-Fi off drops it.
 */
package box;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class BoxWifi extends ShadowWifiManager {
    @Implementation
    @Override
    protected int updateNetwork(WifiConfiguration config) {
        return config.SSID == null ? config.networkId : super.updateNetwork(config);
    }

    @Implementation
    @Override
    protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
        WifiConfiguration network = config.SSID == null ? getWifiConfiguration(config.networkId) : config;
        if (network == null) {
            if (listener != null) listener.onFailure(WifiManager.ActionListener.FAILURE_INVALID_ARGS);
            return;
        }
        if (!inRange(network.SSID)) return;
        super.connect(network, listener);
        // The platform sends this as a sticky broadcast; here it is ordinary, so receivers
        // registered later miss it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, BoxConnectivity.wifi()));
    }

    private boolean inRange(String quotedSsid) {
        if (isWifiEnabled()) {
            for (ScanResult r : getScanResults()) {
                if (("\"" + r.SSID + "\"").equals(quotedSsid)) return true;
            }
        }
        return false;
    }

    @Implementation
    @Override
    protected boolean reconnect() {
        // Always answers true and changes nothing, whereas the platform's reconnect reconnects to
        // the current access point when disconnected.
        return true;
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        boolean changed = super.setWifiEnabled(enabled);
        if (!isWifiEnabled()) setConnectionInfo(null);
        return changed;
    }
}
