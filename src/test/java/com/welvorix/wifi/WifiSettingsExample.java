/*
 * Runs a scripted session against WifiSettings under Robolectric and prints each callback and
 * result rather than asserting. The host side fills the shadow WifiManager with scan results and
 * sends supplicant, network-state and scan broadcasts. The caller side creates WifiSettings with a
 * callback that prints every event, counts list updates in lists and sets connected. Each step
 * waits with waitFor on those fields before the next broadcast, so the order holds: first list, a
 * PSK connect, authentication, connection, a fresh scan, then static addresses and unInit.
 */
package com.welvorix.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The library used as an app's Wi-Fi screen uses it. Robolectric stands in for the device: the
 * host's part gives its Wi-Fi service a few networks in range and sends the broadcasts a device
 * would send. Run it with: mvn -q -B test -Dtest=WifiSettingsExample
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsExample {
    private WifiSettings settings;
    /**
     * Written by the callback and read by the waitFor conditions; lists counts updateWifiList
     * calls, so each expected list is awaited as a specific count.
     */
    private int lists;
    private boolean connected;

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Host: three networks in range.
        ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        // The capabilities strings decide security: WifiSettingsTest expects [WPA2-PSK-CCMP] to
        // list as PSK, [WEP] as WEP and [ESS] alone as none.
        wifi.setScanResults(List.of(network("home", "[WPA2-PSK-CCMP][ESS]", -45),
                network("cafe", "[ESS]", -60), network("office", "[WEP][ESS]", -72)));

        // Caller: the screen creates the library with its own callback.
        settings = new WifiSettings(context, new WifiCallback() {
            public void wifiEnabling() { say("wifiEnabling"); }
            public void wifiEnabled() { say("wifiEnabled"); }
            public void wifiDisabling() { say("wifiDisabling"); }
            public void wifiDisabled() { say("wifiDisabled"); }
            public void wifiError() { say("wifiError"); }
            public void wifiAuthenticating() { say("wifiAuthenticating"); }
            public void wifiObtainingIpaddr() { say("wifiObtainingIpaddr"); }
            public void wifiConnected() { say("wifiConnected"); connected = true; }
            public void wifiConnectFailed() { say("wifiConnectFailed"); }
            public void wifiDisconnected() { say("wifiDisconnected"); }
            public void wifiScanFail() { say("wifiScanFail"); }
            public void updateWifiList() { say("updateWifiList"); lists++; }
        });
        // Creating WifiSettings starts a scan whose results arrive as the first updateWifiList, so
        // lists reaching 1 means the initial list is ready to print.
        waitFor(() -> lists == 1);
        printList();

        settings.connectWifi("home", "secret123", WifiScanResult.SECURITY_PSK);
        // connectWifi finishes off the calling thread, so the saved network only shows once the
        // looper has idled; the pair's first value is the enabled network id.
        waitFor(() -> wifi.getLastEnabledNetwork() != null);
        int home = wifi.getLastEnabledNetwork().first;
        say("connectWifi saved home as network " + home);

        // Host: the device authenticates and connects.
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.FOUR_WAY_HANDSHAKE));
        // Waiting for the second list makes sure the handshake broadcast was handled before the
        // connection info changes.
        waitFor(() -> lists == 2);
        // Set before the CONNECTED broadcast so that, when it is handled, the current network
        // reported is home with the id just saved.
        wifi.setConnectionInfo(new WifiInfo.Builder().setSsid("home".getBytes()).setNetworkId(home).build());
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        waitFor(() -> connected);
        // Host: the next scan's results.
        int before = lists;
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> lists > before);
        printList();

        // Arguments are address, DNS, then gateway, which the three getters below read back for
        // the same network id.
        say("setStaticIp: " + settings.setStaticIp(home, "192.168.1.50", "8.8.8.8", "192.168.1.1")
                + " (1 = SUCCESS)");
        say("static ip " + settings.getStaticIp(home) + ", gateway " + settings.getStaticGateway(home)
                + ", dns " + settings.getStaticDns(home));
        // Unregisters the receiver and stops the scan loop, as WifiSettingsTest checks.
        settings.unInit();
        say("unInit");
    }

    private void printList() {
        for (WifiScanResult r : settings.getWifiList()) {
            say(String.format("  %-8s level %d  security %d  networkId %d  status %d  ipType %d",
                    r.SSID, r.level, r.security, r.networkId, r.status, r.ipType));
        }
    }

    private static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    private static void say(String line) {
        System.out.println(line);
    }

    /** Runs the main looper, where the library's worker threads post their results, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; unlike the test's waitFor it does not
        // fail on a time-out, so the run simply goes on.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
