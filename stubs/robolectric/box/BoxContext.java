/*
 * Stand-in for the box's system service registry: getSystemService("ethernet") answers, for
 * every context, the one vendor EthernetManager stand-in of the process (stubs/java).
 */
package box;

import android.net.ethernet.EthernetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BoxContext extends ShadowContextImpl {
    private static EthernetManager sEthernet;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("ethernet".equals(name)) {
            synchronized (BoxContext.class) {
                if (sEthernet == null) sEthernet = new EthernetManager();
                return sEthernet;
            }
        }
        return super.getSystemService(name);
    }
}
