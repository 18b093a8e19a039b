/*
 * Callbacks that report Wi-Fi adapter state changes, each stage and failure of a connection, scan
 * failures and refreshes of the network list.
 */
package com.welvorix.wifi;

public interface WifiCallback {
    void wifiEnabling();
    void wifiEnabled();

    void wifiDisabling();
    void wifiDisabled();
    void wifiError();
    void wifiAuthenticating();
    void wifiObtainingIpaddr();
    void wifiConnected();
    void wifiConnectFailed();
    void wifiDisconnected();

    void wifiScanFail();
    void updateWifiList();
}
