/*
 * Describes one bundled package: the file name to install from, the package name it installs as,
 * where the file sits, and whether that package is already on the device.
 */
package com.evrebex.setup.welcome;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

public  class ReadyPackage {
    private String mSourcePackageName = "AdobeFlashPlayer.apk";
    
    private String mInstalledPackageName = "com.adobe.flashplayer";

    private String mSourcePackagePath = null;

    private Context mContext = null;

    public ReadyPackage(Context c) {
        mContext = c;
    }

    public String getSourcePackageName() {
        return mSourcePackageName;
    }

    public String getSourcePackagePath() {
        // Built once and cached: the data directory, a slash, then the file name.
        if (mSourcePackagePath == null)
            mSourcePackagePath = Environment.getDataDirectory() + "/" + mSourcePackageName;
        return mSourcePackagePath;
    }
    public String getInstalledPackageName() {
        return mInstalledPackageName;
    }

    public boolean isPackageInstalled() {
        boolean ret = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            // A missing package makes getPackageInfo throw, and the catch logs it and returns
            // false, as it does for any other exception.
            PackageInfo pi = pm.getPackageInfo(mInstalledPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (pi != null)
                ret = true;
        } catch (Exception e) {
            Log.e("ReadyPackage", e.toString());
        }
        return ret;
    }
}
