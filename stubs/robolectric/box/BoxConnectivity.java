/*
 * Stand-in for the box's connectivity service (ConnectivityManager). Every network it gives has its
 * type name as the box names it: "ethernet" for Ethernet, ConnectivityManager.getNetworkTypeName
 * for the others. The list holds the box's Ethernet network, CONNECTED while the Ethernet stand-in
 * is enabled and the cable is in (/sys/class/net/eth0/carrier = 1), DISCONNECTED otherwise; when
 * connected it is the active network. When the Ethernet stand-in is switched on or off, it sends
 * CONNECTIVITY_ACTION, as the box's network stack does.
 */
package box;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.ethernet.EthernetManager;

import java.util.ArrayList;
import java.util.List;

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
        List<NetworkInfo> all = new ArrayList<NetworkInfo>();
        for (NetworkInfo n : super.getAllNetworkInfo()) {
            if (n.getType() != ConnectivityManager.TYPE_ETHERNET) all.add(named(n));
        }
        all.add(ethernet());
        return all.toArray(new NetworkInfo[0]);
    }

    @Implementation
    @Override
    protected NetworkInfo getActiveNetworkInfo() {
        NetworkInfo ethernet = ethernet();
        NetworkInfo active = ethernet.isConnected() ? ethernet : super.getActiveNetworkInfo();
        return active == null ? null : named(active);
    }

    private static NetworkInfo ethernet() {
        EthernetManager eth = (EthernetManager) RuntimeEnvironment.getApplication().getSystemService("ethernet");
        boolean up = eth.getEthState() == EthernetManager.ETH_STATE_ENABLED && eth.isEthCablePlugIn();
        return named(ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, up ? State.CONNECTED : State.DISCONNECTED));
    }

    private static NetworkInfo named(NetworkInfo n) {
        int type = n.getType();
        ReflectionHelpers.setField(n, "mTypeName",
                type == ConnectivityManager.TYPE_ETHERNET ? "ethernet" : ConnectivityManager.getNetworkTypeName(type));
        return n;
    }

    /** Called by the Ethernet stand-in when it is switched on or off. */
    static void ethernetSwitched() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ethernet()));
    }
}
