/*
 * Stand-in for the platform's configuration service, ActivityManagerNative.getDefault():
 * getConfiguration() returns a copy of the app's current configuration and
 * updateConfiguration(Configuration) makes the given one the app's (resources and default
 * locale). Its other methods answer as Robolectric's null proxy does.
 */
package box;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(ActivityManagerNative.class)
public class BoxActivityManager {
    private static final IActivityManager NULL_PROXY = ReflectionHelpers.createNullProxy(IActivityManager.class);

    private static final IActivityManager SERVICE = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                Resources app = RuntimeEnvironment.getApplication().getResources();
                if (method.getName().equals("getConfiguration")) {
                    return new Configuration(app.getConfiguration());
                }
                // Here updateConfiguration only changes this process's resources and default
                // locale, sends no broadcast and always answers true, unlike the platform's
                // service, which also broadcasts ACTION_CONFIGURATION_CHANGED.
                if (method.getName().equals("updateConfiguration")) {
                    Configuration config = (Configuration) args[0];
                    Resources.getSystem().updateConfiguration(config, Resources.getSystem().getDisplayMetrics());
                    app.updateConfiguration(config, app.getDisplayMetrics());
                    Locale.setDefault(config.locale);
                    return true;
                }
                return method.invoke(NULL_PROXY, args);
            });

    @Implementation
    public static IActivityManager getDefault() {
        return SERVICE;
    }
}
