/*
 * Stand-in for what the box's ROM gives the app before it starts: its properties
 * (stubs/device/box.properties) are set into SystemProperties, and the time zone is the one of a
 * box whose zone was never set, "GMT", when the application is created, before any project class
 * is initialised. Named as the application in robolectric.properties.
 */
package box;

import android.app.Application;
import android.os.SystemProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.TimeZone;

public class BoxApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Properties box = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/device/box.properties")) {
            box.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : box.stringPropertyNames()) {
            SystemProperties.set(key, box.getProperty(key));
        }
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
    }
}
