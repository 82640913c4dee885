/*
 * Stand-in for the box's connectivity service (ConnectivityManager). The box's networks are Wi-Fi
 * and Ethernet only, with their type names as the box names them: "WIFI" and "ethernet". Ethernet
 * is CONNECTED while the Ethernet stand-in is enabled and the cable is in
 * (/sys/class/net/eth0/carrier = 1); Wi-Fi is CONNECTED while Wi-Fi is on and the Wi-Fi stand-in
 * (BoxWifi) holds a connection; each is DISCONNECTED otherwise. The active network is Ethernet when
 * connected, else Wi-Fi when connected, else none. When the Ethernet stand-in is switched on or
 * off, it sends CONNECTIVITY_ACTION, as the box's network stack does.
 */
package box;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.ethernet.EthernetManager;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(ConnectivityManager.class)
public class BoxConnectivity extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected NetworkInfo[] getAllNetworkInfo() {
        return new NetworkInfo[] {wifi(), ethernet()};
    }

    @Implementation
    @Override
    protected NetworkInfo getActiveNetworkInfo() {
        NetworkInfo ethernet = ethernet();
        NetworkInfo wifi = wifi();
        return ethernet.isConnected() ? ethernet : wifi.isConnected() ? wifi : null;
    }

    private static NetworkInfo ethernet() {
        EthernetManager eth = (EthernetManager) RuntimeEnvironment.getApplication().getSystemService("ethernet");
        return network(ConnectivityManager.TYPE_ETHERNET,
                eth.getEthState() == EthernetManager.ETH_STATE_ENABLED && eth.isEthCablePlugIn());
    }

    static NetworkInfo wifi() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        return network(ConnectivityManager.TYPE_WIFI, wifi.isWifiEnabled() && wifi.getConnectionInfo().getNetworkId() != -1);
    }

    private static NetworkInfo network(int type, boolean up) {
        NetworkInfo n = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, up ? State.CONNECTED : State.DISCONNECTED);
        // Ethernet's type name is set to lowercase "ethernet", unlike
        // ConnectivityManager.getNetworkTypeName, which gives "ETHERNET"; Wi-Fi keeps the
        // platform's "WIFI".
        ReflectionHelpers.setField(n, "mTypeName",
                type == ConnectivityManager.TYPE_ETHERNET ? "ethernet" : ConnectivityManager.getNetworkTypeName(type));
        return n;
    }

    /** Called by the Ethernet stand-in when it is switched on or off. */
    static void ethernetSwitched() {
        // The platform sends CONNECTIVITY_ACTION as a sticky broadcast; this one is ordinary, so a
        // receiver registered afterwards never gets it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ethernet()));
    }
}
