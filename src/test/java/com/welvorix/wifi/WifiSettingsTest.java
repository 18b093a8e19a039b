/*
 * Checks WifiSettings against a Robolectric device. Each test fills the shadow WifiManager with
 * saved networks and scan results, calls start() to create the library with a recording proxy
 * callback, then sends Wi-Fi, supplicant, network-state and scan broadcasts. It checks both the
 * callback names in calls and what the shadow saved. Worker threads post results to the main
 * looper, so every check that something arrives goes through waitFor and every check that nothing
 * arrives goes through settle, while advance moves the looper clock to fire the scan loop.
 * tearDown calls unInit on any settings still set, so a test that calls it itself sets settings to
 * null.
 */
package com.welvorix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpConfiguration.IpAssignment;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * What WifiSettings does as a caller uses it, and the rules it rests on. Robolectric plays
 * the device: its WifiManager holds the saved networks and scan results, and the tests send the
 * broadcasts a device would send.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsTest {
    /**
     * Exactly 64 hex digits, the form WifiConfigController stores as a raw pre-shared key without
     * quotes.
     */
    private static final String HEX64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Callbacks may add from other threads while the test thread reads, hence the synchronized
     * list; whole-list reads such as count must hold its lock.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private Application context;
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private WifiSettings settings;
    /**
     * Read by the proxy on every call, so setting it mid-test delays the next matching callback.
     */
    private volatile String slowCall;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
    }

    @After
    public void tearDown() {
        if (settings != null) {
            settings.unInit();
        }
    }

    /**
     * Creates WifiSettings as a caller does, with a callback that records each call by name, after
     * a pause for slowCall.
     */
    private void start() {
        // A dynamic proxy implements every WifiCallback method at once and records each name in
        // call order; the sleep lets a test check that a slow callback is not overtaken by a later
        // one.
        WifiCallback callback = (WifiCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WifiCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals(slowCall)) {
                        Thread.sleep(200);
                    }
                    calls.add(method.getName());
                    return null;
                });
        settings = new WifiSettings(context, callback);
    }

    private int count(String call) {
        // Collections.frequency iterates, and a synchronized list's iteration is only guarded when
        // the caller holds its lock.
        synchronized (calls) {
            return Collections.frequency(calls, call);
        }
    }

    /** Idles the main looper, letting the library's worker threads run, until done holds. */
    private void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about five seconds; the final assert turns a time-out into a
        // failure naming what was awaited.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Gives what is already under way a short, bounded time to finish, for checks that nothing came. */
    private void settle() throws InterruptedException {
        // 20 rounds, about 200 ms, with no condition: it only lets pending work land before an
        // assertion that a count stayed the same.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void advance(int seconds) {
        // idleFor moves the main looper's clock and runs messages due in that span, so delayed
        // rescans fire without real waiting; the tests advance 10 s per scan and 60 s to show none
        // came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** A network the device saved before the caller came. */
    private int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        // addNetwork returns the id the shadow gives the new network, used by the tests to check
        // priorities and connection info.
        return wifiManager.addNetwork(config);
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            // Compares against the quoted form, matching how SSIDs are stored.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    private void sendWifiState(int state) {
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private void sendSupplicantState(SupplicantState state) {
        // The cast selects the Parcelable overload of putExtra, the type the supplicant state
        // extra is read as.
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state));
    }

    private void sendNetworkState(DetailedState state) {
        // The last argument marks the network connected only for CONNECTED.
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
                        ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED)));
    }

    private List<ShadowApplication.Wrapper> wifiReceivers() {
        // Filtering on the Wi-Fi state action picks out receivers registered for Wi-Fi state among
        // all registered receivers.
        return shadowOf(context).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(WifiManager.WIFI_STATE_CHANGED_ACTION))
                .collect(Collectors.toList());
    }

    // Start and stop
    @Test
    public void startRegistersOneReceiverAndStartsTheScanLoopUnInitStopsBoth() throws Exception {
        wifi.setScanResults(List.of(scan("home", "[WPA2-PSK-CCMP][ESS]", -50)));
        start();
        assertEquals(1, wifiReceivers().size());
        // The library's filter holds five actions; adding or dropping one fails this check.
        assertEquals(5, wifiReceivers().get(0).intentFilter.countActions());
        waitFor("the first scan's list", () -> count("updateWifiList") == 1);

        settings.unInit();
        // A second unInit must be harmless.
        settings.unInit();
        // Nulled so tearDown does not call unInit again.
        settings = null;
        assertTrue(wifiReceivers().isEmpty());
        // With scans failing and a minute passed, a running loop would report wifiScanFail, so a
        // calls list holding only the first update shows the loop stopped.
        wifi.setStartScanSucceeds(false);
        advance(60);
        settle();
        assertEquals(List.of("updateWifiList"), calls);
    }

    // Wi-Fi on and off
    @Test
    public void wifiStateBroadcastsCallTheirCallbackAndDisablingPausesTheScanLoop() throws Exception {
        start();
        assertTrue(settings.setWifiEnabled(false));
        assertFalse(settings.isWifiEnabled());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, settings.getWifiState());

        // WIFI_STATE_UNKNOWN pairs with wifiError in the expected list below.
        int[] states = {WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_UNKNOWN,
                WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_DISABLING,
                WifiManager.WIFI_STATE_DISABLED};
        List<String> expected = List.of("wifiEnabling", "wifiError", "wifiEnabled", "wifiDisabling",
                "wifiDisabled");
        for (int i = 0; i < states.length; i++) {
            int done = i + 1;
            sendWifiState(states[i]);
            // Each broadcast is awaited before the next, so the final list also checks the call
            // order.
            waitFor(expected.get(i), () -> calls.size() == done);
        }
        assertEquals(expected, calls);

        // After wifiDisabled a minute of failing scans reports nothing, so disabling paused the
        // loop.
        wifi.setStartScanSucceeds(false);
        advance(60);
        settle();
        assertEquals(0, count("wifiScanFail"));
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        // ENABLED resumes the loop; advancing 10 s inside the condition steps it until a failure
        // is reported.
        waitFor("a failed scan reported", () -> {
            advance(10);
            return count("wifiScanFail") > 0;
        });
    }

    // Scan loop
    @Test
    public void scanLoopReportsFromTheThirdFailedStartAndPausesAndResumes() throws Exception {
        // With scan results present every start brings a list, which tells that the scan ran.
        wifi.setScanResults(List.of(scan("home", "[ESS]", -50)));
        wifi.setStartScanSucceeds(false);
        start();
        // Every start fails. Trace: scans 1 and 2 give lists with no report, scan 3 the first
        // wifiScanFail, scan 4 the second, so failures equal scans minus 2 once above zero.
        for (int scan = 1; scan <= 4; scan++) {
            int scans = scan;
            if (scans > 1) {
                advance(10);
            }
            waitFor("scan " + scans, () -> count("updateWifiList") == scans
                    && count("wifiScanFail") == Math.max(0, scans - 2));
        }

        // A paused loop gives no list in a minute of clock time.
        settings.pauseWifiScan();
        advance(60);
        settle();
        assertEquals(4, count("updateWifiList"));
        // Resuming scans at once, and the failure count starts over, so this fifth failed start
        // reports nothing and the count stays 2.
        settings.resumeWifiScan();
        waitFor("the resumed scan", () -> count("updateWifiList") == 5);
        settle();
        assertEquals("the pause gives three fresh attempts", 2, count("wifiScanFail"));

        // While event handling is paused the scan broadcast gives no list; resuming yields a sixth
        // one with no new broadcast.
        settings.pauseWifiHandleEvent();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        advance(60);
        settle();
        assertEquals(5, count("updateWifiList"));
        settings.resumeWifiHandleEvent();
        waitFor("handling resumed", () -> count("updateWifiList") == 6);
    }

    // Network list
    @Test
    public void listDropsHiddenAndAdHocSortsStrongestFirstSavedAheadCurrentOnTop() throws Exception {
        int office = save("office");
        int home = save("home");
        wifi.setConnectionInfo(new WifiInfo.Builder().setSsid("office".getBytes())
                .setNetworkId(office).build());
        wifi.setScanResults(List.of(scan("home", "[WPA2-PSK-CCMP][ESS]", -70),
                scan("", "[ESS]", -20), scan("adhoc", "[IBSS]", -30), scan("cafe", "[ESS]", -40),
                scan("office", "[WEP][ESS]", -60), scan("mall", "[ESS]", -50)));
        start();
        // Set before the list is built so home's entry shows STATIC_IP.
        assertEquals(WifiSettings.SUCCESS,
                settings.setStaticIp(home, "192.168.1.20", "8.8.8.8", "192.168.1.1"));
        waitFor("the list", () -> count("updateWifiList") > 0);

        List<WifiScanResult> list = settings.getWifiList();
        // Trace: the empty SSID and the [IBSS] network are dropped; office is current and goes
        // first; home is saved and comes next despite -70; cafe at -40 beats mall at -50.
        assertEquals(List.of("office", "home", "cafe", "mall"),
                list.stream().map(r -> r.SSID).collect(Collectors.toList()));
        assertEquals(office, list.get(0).networkId);
        assertEquals(WifiScanResult.SECURITY_WEP, list.get(0).security);
        assertEquals(home, list.get(1).networkId);
        assertEquals(WifiScanResult.STATIC_IP, list.get(1).ipType);
        assertEquals(WifiScanResult.SECURITY_PSK, list.get(1).security);
        assertEquals(WifiScanResult.DHCP, list.get(0).ipType);
        // Unsaved networks carry networkId -1.
        assertEquals(-1, list.get(2).networkId);
        assertEquals(WifiScanResult.SECURITY_NONE, list.get(2).security);
    }

    @Test
    public void topEntryIsMarkedWhileAuthenticatingObtainingAnAddressOrFailed() throws Exception {
        // home has no [ESS] tag and is still listed.
        wifi.setScanResults(List.of(scan("home", "[WPA2-PSK-CCMP]", -40), scan("cafe", "[ESS]", -70)));
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        start();
        DetailedState[] states = {DetailedState.AUTHENTICATING, DetailedState.OBTAINING_IPADDR,
                DetailedState.FAILED};
        for (int i = 0; i < states.length; i++) {
            // Relies on the status constants for authenticating, obtaining an address and failed
            // being consecutive from WifiScanResult.AUTHENTICATING.
            int status = WifiScanResult.AUTHENTICATING + i;
            // The status comes from ConnectivityManager's Wi-Fi NetworkInfo when the list is
            // built, so it is set before each scan broadcast.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(states[i], ConnectivityManager.TYPE_WIFI, 0, true, false));
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            waitFor("status " + status, () -> settings.getWifiList().size() == 2
                    && settings.getWifiList().get(0).status == status);
            // Only the top entry is marked; the rest keep -1.
            assertEquals(-1, settings.getWifiList().get(1).status);
        }
    }

    // Connection progress
    @Test
    public void connectionProgressCallsBackAndConnectedRaisesTheChosenNetwork() throws Exception {
        int office = save("office");
        int home = save("home");
        start();
        // A null password with PSK saves and enables home with no key.
        settings.connectWifi("home", null, WifiScanResult.SECURITY_PSK);
        waitFor("home enabled", () -> wifi.isNetworkEnabled(home));

        sendSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE);
        waitFor("wifiAuthenticating", () -> count("wifiAuthenticating") == 1);
        settle();
        // With scans failing, a minute of clock time while authenticating brings no failure
        // report, so the loop does not scan then.
        wifi.setStartScanSucceeds(false);
        advance(60);
        settle();
        assertEquals("no scan while authenticating", 0, count("wifiScanFail"));
        sendSupplicantState(SupplicantState.COMPLETED);
        waitFor("wifiObtainingIpaddr", () -> count("wifiObtainingIpaddr") == 1);
        sendNetworkState(DetailedState.CONNECTED);
        // On CONNECTED the chosen network is raised to priority 100000 and the other saved network
        // set to 1.
        waitFor("priorities", () -> count("wifiConnected") == 1
                && wifi.getWifiConfiguration(home).priority == 100000
                && wifi.getWifiConfiguration(office).priority == 1);

        // Once connected, a handshake broadcast calls back nothing.
        sendSupplicantState(SupplicantState.FOUR_WAY_HANDSHAKE);
        settle();
        assertEquals("no handshake callback while connected", 1, count("wifiAuthenticating"));
        // A slow callback is not overtaken by the next broadcast.
        slowCall = "wifiConnectFailed";
        sendNetworkState(DetailedState.FAILED);
        sendNetworkState(DetailedState.DISCONNECTED);
        waitFor("both callbacks", () -> count("wifiConnectFailed") == 1 && count("wifiDisconnected") == 1);
        assertTrue(calls.indexOf("wifiConnectFailed") < calls.indexOf("wifiDisconnected"));
    }

    // Connect
    @Test
    public void connectSavesOpenWepAndPskNetworksAndANewPasswordKeepsTheId() throws Exception {
        start();
        // An empty password sets no WEP key for the open network.
        settings.connectWifi("open", "", WifiScanResult.SECURITY_NONE);
        waitFor("open saved", () -> saved("open") != null);
        settings.connectWifi("wep", "abcde", WifiScanResult.SECURITY_WEP);
        waitFor("wep saved", () -> saved("wep") != null);
        settings.connectWifi("psk", "secret123", WifiScanResult.SECURITY_PSK);
        waitFor("psk saved", () -> saved("psk") != null);

        assertTrue(saved("open").allowedKeyManagement.get(KeyMgmt.NONE));
        assertNull(saved("open").wepKeys[0]);
        assertTrue(saved("wep").allowedKeyManagement.get(KeyMgmt.NONE));
        // Five characters is not 10, 26 or 58 hex digits, so the key is stored quoted as ASCII.
        assertEquals("\"abcde\"", saved("wep").wepKeys[0]);
        assertTrue(saved("psk").allowedKeyManagement.get(KeyMgmt.WPA_PSK));
        assertEquals("\"secret123\"", saved("psk").preSharedKey);
        int psk = saved("psk").networkId;
        assertTrue(wifi.isNetworkEnabled(psk));

        // Connecting again with a new password updates the saved entry in place: same id, still
        // three networks.
        settings.connectWifi("psk", "newsecret", WifiScanResult.SECURITY_PSK);
        waitFor("new key", () -> "\"newsecret\"".equals(saved("psk").preSharedKey));
        assertEquals(psk, saved("psk").networkId);
        assertEquals(3, wifiManager.getConfiguredNetworks().size());
    }

    @Test
    public void hexKeysStayRawAndAnUnknownSecurityLeavesTheSavedKey() throws Exception {
        start();
        // Ten hex digits count as a raw WEP key and stay unquoted.
        settings.connectWifi("wep", "0123456789", WifiScanResult.SECURITY_WEP);
        waitFor("wep saved", () -> saved("wep") != null);
        settings.connectWifi("psk", HEX64, WifiScanResult.SECURITY_PSK);
        waitFor("psk saved", () -> saved("psk") != null);
        assertEquals("0123456789", saved("wep").wepKeys[0]);
        assertEquals(HEX64, saved("psk").preSharedKey);

        // 9 is not a SECURITY_* constant, so no configuration is built and the saved key is
        // unchanged.
        settings.connectWifi("psk", "other", 9);
        settle();
        assertEquals(HEX64, saved("psk").preSharedKey);
    }

    // Saved networks and the current connection
    @Test
    public void savedNetworksAreRemovedAndOnlyACurrentNetworkIsDisconnected() throws Exception {
        int office = save("office");
        int home = save("home");
        start();
        assertEquals(2, settings.getConfiguredNetworks().size());
        // With no current connection disconnectWifi returns false.
        assertFalse(settings.disconnectWifi());

        // Office is enabled and made current, so disconnecting disables it.
        wifiManager.enableNetwork(office, false);
        wifi.setConnectionInfo(new WifiInfo.Builder().setSsid("office".getBytes())
                .setNetworkId(office).build());
        settings.disconnectWifi();
        assertFalse(wifi.isNetworkEnabled(office));

        assertTrue(settings.removeNetwork(home));
        assertEquals(List.of(office), settings.getConfiguredNetworks().stream()
                .map(c -> c.networkId).collect(Collectors.toList()));
        settings.removeAllNetwork();
        assertTrue(settings.getConfiguredNetworks().isEmpty());
    }

    // Static IP or DHCP
    @Test
    public void staticIpConnectStoresTheAddressesAndSetDhcpSwitchesBack() throws Exception {
        start();
        // Arguments are address, DNS, then gateway, as the getters below confirm.
        assertEquals(WifiSettings.SUCCESS, settings.staticIpConnect("home", "secret123",
                WifiScanResult.SECURITY_PSK, "192.168.1.20", "8.8.8.8", "192.168.1.1"));
        int home = saved("home").networkId;
        assertTrue(wifi.isNetworkEnabled(home));
        assertEquals("192.168.1.20", settings.getStaticIp(home));
        assertEquals("192.168.1.1", settings.getStaticGateway(home));
        assertEquals("8.8.8.8", settings.getStaticDns(home));

        // setDHCP switches the saved network's IpAssignment; setStaticIp switches it back and
        // stores new addresses.
        assertEquals(WifiSettings.SUCCESS, settings.setDHCP(home));
        assertEquals(IpAssignment.DHCP, saved("home").getIpAssignment());
        assertEquals(WifiSettings.SUCCESS,
                settings.setStaticIp(home, "10.0.0.7", "10.0.0.2", "10.0.0.1"));
        assertEquals(IpAssignment.STATIC, saved("home").getIpAssignment());
        assertEquals("10.0.0.7", settings.getStaticIp(home));
    }

    @Test
    public void badAddressesAndUnsavedNetworksAreRefusedAndLeaveNothingSaved() throws Exception {
        start();
        // A valid address has exactly four dot-separated decimal parts, each 0 to 255.
        assertTrue(WifiSettings.isIpAddress("10.0.0.255"));
        for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", ""}) {
            assertFalse(bad, WifiSettings.isIpAddress(bad));
        }
        // ILLEGAL for a bad address, FAILURE for an unknown security value; neither leaves a saved
        // network.
        assertEquals(WifiSettings.ILLEGAL, settings.staticIpConnect("home", "secret123",
                WifiScanResult.SECURITY_PSK, "192.168.1.300", "8.8.8.8", "192.168.1.1"));
        assertEquals(WifiSettings.FAILURE, settings.staticIpConnect("home", "secret123", 9,
                "192.168.1.20", "8.8.8.8", "192.168.1.1"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        // Network 7 was never saved, since the list is empty here, so setters fail and getters
        // return null.
        assertEquals(WifiSettings.FAILURE,
                settings.setStaticIp(7, "192.168.1.20", "8.8.8.8", "192.168.1.1"));
        assertEquals(WifiSettings.FAILURE, settings.setDHCP(7));
        assertNull(settings.getStaticIp(7));
        assertNull(settings.getStaticGateway(7));
        assertNull(settings.getStaticDns(7));
    }
}
