/*
 * Stand-in for the box's vendor Ethernet service (android.net.ethernet.EthernetManager, the
 * "ethernet" system service), which Android SDK 35 lacks. It keeps the enabled state and the
 * saved configuration in memory, reads the devices and their cable from /sys/class/net, and tells
 * the listener it is given (the connectivity service) when it is switched on or off.
 */
package android.net.ethernet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EthernetManager {
    public static final int ETH_STATE_DISABLED = 1;
    public static final int ETH_STATE_ENABLED = 2;

    private static final File NET = new File("/sys/class/net");

    private final Runnable mOnSwitched;
    private boolean mEnabled;
    private EthernetDevInfo mSaved;

    public EthernetManager(Runnable onSwitched) {
        mOnSwitched = onSwitched;
    }

    public void setEthEnabled(boolean enable) {
        if (mEnabled == enable) return;
        mEnabled = enable;
        mOnSwitched.run();
    }

    public int getEthState() {
        return mEnabled ? ETH_STATE_ENABLED : ETH_STATE_DISABLED;
    }

    public void updateEthDevInfo(EthernetDevInfo info) {
        mSaved = info;
    }

    public boolean isEthConfigured() {
        return mSaved != null;
    }

    public EthernetDevInfo getSavedEthConfig() {
        return mSaved;
    }

    public String[] getDeviceNameList() {
        List<String> names = new ArrayList<String>();
        String[] entries = NET.list();
        if (entries != null) {
            for (String name : entries) {
                if (name.startsWith("eth")) names.add(name);
            }
        }
        Collections.sort(names);
        return names.toArray(new String[0]);
    }

    public boolean isEthCablePlugIn() {
        String[] devices = getDeviceNameList();
        if (devices.length == 0) return false;
        try {
            return Files.readString(new File(NET, devices[0] + "/carrier").toPath()).trim().equals("1");
        } catch (Exception e) {
            return false;
        }
    }
}
