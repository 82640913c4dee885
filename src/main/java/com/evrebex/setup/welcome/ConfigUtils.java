package com.evrebex.setup.welcome;

import android.os.Build;
import android.os.SystemProperties;

public class ConfigUtils {
    /**
     * False unless the cvte.support.display.settings property is true.
     */
    public static boolean platformHasDisplaySettings() {
        return SystemProperties.getBoolean("cvte.support.display.settings", false);
    }

    /**
        * get Device
        * @return the device name from Build.DEVICE
        */
    public static String getDevices(){
        return Build.DEVICE;
    }

}
