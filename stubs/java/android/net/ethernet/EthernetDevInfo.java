/*
 * Stand-in for the box's vendor EthernetDevInfo (android.net.ethernet), which Android SDK 35
 * lacks: one Ethernet configuration, holding the fields its setters name.
 */
package android.net.ethernet;

public class EthernetDevInfo {
    private String mIfName;
    private String mConnectMode;
    private String mIpAddress;
    private String mRouteAddr;
    private String mDnsAddr;
    private String mNetMask;

    public void setIfName(String ifName) { mIfName = ifName; }
    public String getIfName() { return mIfName; }
    public void setConnectMode(String mode) { mConnectMode = mode; }
    public String getConnectMode() { return mConnectMode; }
    public void setIpAddress(String ip) { mIpAddress = ip; }
    public String getIpAddress() { return mIpAddress; }
    public void setRouteAddr(String route) { mRouteAddr = route; }
    public String getRouteAddr() { return mRouteAddr; }
    public void setDnsAddr(String dns) { mDnsAddr = dns; }
    public String getDnsAddr() { return mDnsAddr; }
    public void setNetMask(String mask) { mNetMask = mask; }
    public String getNetMask() { return mNetMask; }
}
