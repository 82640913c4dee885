/*
 * Stand-in for the box's Wi-Fi service (WifiManager), on top of Robolectric's: as on the box, an
 * updateNetwork or connect given a configuration that names only a network id means the saved
 * network as it is.
 */
package box;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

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
        super.connect(config.SSID == null ? getWifiConfiguration(config.networkId) : config, listener);
    }
}
