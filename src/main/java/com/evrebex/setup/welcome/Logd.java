/*
 * Sends debug logging through one static switch, so LOGD writes to Log.d only while logSwitch is
 * true.
 */
package com.evrebex.setup.welcome;

import android.util.Log;

public class Logd {
    private static boolean logSwitch=true;
    public static void LOGD(String className,String descriptionString){
        if(logSwitch){
            Log.d(className, descriptionString);
        }
    }

}
