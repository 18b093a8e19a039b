package com.welvorix.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.text.TextUtils;

/**
 * Builds the configuration that WifiSettings adds or updates through WifiManager. The SSID is
 * stored in double quotes, as the platform stores it.
 */
public class WifiConfigController {

    /**
     * security is one of the WifiScanResult.SECURITY_* constants; any other value gives null. A key
     * is set only from a non-empty password.
     */
    public WifiConfiguration getConfig(String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        boolean hasPassword = !TextUtils.isEmpty(password);
        switch (security) {
            case WifiScanResult.SECURITY_NONE:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                break;
            case WifiScanResult.SECURITY_WEP:
                config.allowedKeyManagement.set(KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
                if (hasPassword) {
                    int length = password.length();
                    // 10, 26 or 58 hex digits are a raw key; anything else is an ASCII key.
                    if ((length == 10 || length == 26 || length == 58)
                            && password.matches("[0-9A-Fa-f]+")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = "\"" + password + "\"";
                    }
                    config.wepTxKeyIndex = 0;
                }
                break;
            case WifiScanResult.SECURITY_PSK:
                config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
                if (hasPassword) {
                    // 64 hex digits are a raw key; anything else is a passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = "\"" + password + "\"";
                    }
                }
                break;
            default:
                return null;
        }
        return config;
    }
}
