/*
 * Describes one scanned Wi-Fi network with its saved state, using int codes defined here for
 * security type, connection status, disable reason and IP mode. Instances are equal by SSID alone
 * and sort by signal level.
 */
package com.welvorix.wifi;

public class WifiScanResult implements Comparable<WifiScanResult> {
    public String SSID;
    public String BSSID;
    public String capabilities;

    public int level;
    public int frequency;

    /**
     * -1 matches none of the status codes below, so a new object has no status until one is
     * assigned.
     */
    public int status = -1;
    public int security;
    public long timestamp;
    public int networkId = -1;

    public int disableReason;

    public int ipType = DHCP;

    public static final int SECURITY_NONE   = 0;
    public static final int SECURITY_WEP    = 1;
    public static final int SECURITY_PSK    = 2;


    public static final int CURRENT         = 0;
    public static final int DISABLED        = 1;
    public static final int ENABLED         = 2;
    public static final int AUTHENTICATING  = 3;
    public static final int OBTAINING_IPADDR= 4;
    public static final int CONNECT_FAILURE = 5;
    public static final int DISCONNECTED    = 6;

    public static final int DISABLED_UNKNOWN_REASON = 0;
    public static final int DISABLED_DNS_FAILURE = 1;
    public static final int DISABLED_DHCP_FAILURE = 2;
    public static final int DISABLED_AUTH_FAILURE = 3;


    public static final int DHCP = 0;
    public static final int STATIC_IP = 1;



    @Override
    public boolean equals(Object o) {
        WifiScanResult wifiScanResult = (WifiScanResult) o;
        if(SSID.equals(wifiScanResult.SSID))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        return SSID == null ? 0 : SSID.hashCode();
    }

    /**
     * Orders by ascending level, so with levels -70 and -50 the -70 network comes first.
     */
    @Override
    public int compareTo(WifiScanResult another) {
        return Integer.valueOf(level).compareTo(another.level);
    }

    /**
     * WEP is checked before PSK, so "[WPA2-PSK-CCMP]" gives SECURITY_PSK and a string with neither
     * gives SECURITY_NONE.
     */
    public int getSecurity(String capabilities) {
        if(capabilities.contains("WEP"))
            return SECURITY_WEP;
        else if(capabilities.contains("PSK"))
            return SECURITY_PSK;
        else
            return SECURITY_NONE;
    }


}
