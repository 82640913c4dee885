/*
 * Stand-in for the box's system service registry: getSystemService("ethernet") answers, for
 * every context, the one vendor EthernetManager stand-in of the application (stubs/java), new
 * with each application as on a box that starts, which tells the connectivity stand-in
 * (BoxConnectivity) when it is switched.
 */
package box;

import android.app.Application;
import android.net.ethernet.EthernetManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BoxContext extends ShadowContextImpl {
    private static Application sApplication;
    private static EthernetManager sEthernet;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("ethernet".equals(name)) {
            synchronized (BoxContext.class) {
                if (sApplication != RuntimeEnvironment.getApplication()) {
                    sApplication = RuntimeEnvironment.getApplication();
                    sEthernet = new EthernetManager(BoxConnectivity::ethernetSwitched);
                }
                return sEthernet;
            }
        }
        return super.getSystemService(name);
    }
}
