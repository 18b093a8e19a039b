/*
 * Wraps the platform WifiManager and ConnectivityManager to turn Wi-Fi on and off, scan, connect,
 * manage saved networks and set static or DHCP addresses, reporting progress through a
 * WifiCallback. The constructor registers a receiver that queues each broadcast onto a single
 * event thread. There, handleEvent turns Wi-Fi and supplicant state changes into callback calls
 * and scheduling requests on the Scanner handler. Scanner runs periodic scans and list refreshes.
 * The list is built on a worker thread and posted back to the handler, which swaps it into
 * mWifiList. After unInit, handleEvent ignores further events.
 */
package com.welvorix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public class WifiSettings {
	private static final String TAG = "WifiSettings";

	/**
	 * Result codes for staticIpConnect and setStaticIp; setDHCP returns only FAILURE or SUCCESS.
	 * ILLEGAL means at least one of the three addresses failed isIpAddress.
	 */
	public static final int FAILURE = 0;
	public static final int SUCCESS = 1;
	public static final int ILLEGAL = 2;
	/**
	 * Unquoted SSID last passed to connectWifi or staticIpConnect; once connected,
	 * updateWifiConfig gives this network the top priority. While it is empty, priorities are left
	 * alone.
	 */
	private String mConnectSSID = "";

	private Context mContext;
	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivity;
	private WifiConfigController mController;
	private WifiIpSettings mIpSettings;
	private Scanner mScanner;
	private WifiCallback mCallback;

	/**
	 * Replaced whole on the handler's thread when UPDATE_WIFI_LIST arrives; getWifiList hands out
	 * this same object.
	 */
	private ArrayList<WifiScanResult> mWifiList;

	private IntentFilter mFilter;
	private BroadcastReceiver mReceiver;
	// A single thread that handles the broadcasts in turn and ends when idle.
	private final ExecutorService mEventThread = new ThreadPoolExecutor(0, 1, 1,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Set from the last connection state seen; updateList reads them from its worker thread to
	 * mark the top entry, alongside the state the connectivity service reports.
	 */
	private boolean mIsAuthenticating;
	private boolean mIsObtainingIpaddr;
	/**
	 * 10 * 1000 ms gives one scan every 10 s.
	 */
	private static final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
	/**
	 * Scanner message codes; SCAN_WIFI and UPDATE_LIST are kept to one pending copy by
	 * hasMessages, and UPDATE_WIFI_LIST carries a finished list in obj.
	 */
	private final static int SCAN_WIFI = 100;
	private final static int UPDATE_LIST = 101;
	private final static int UPDATE_WIFI_LIST = 102;
	private final static int WIFI_SCAN_FAIL = 103;

	/**
	 * Written by network state broadcasts and read by supplicant ones, so handshake steps are only
	 * forwarded while not yet connected.
	 */
	private final AtomicBoolean mConnected = new AtomicBoolean(false);
	/**
	 * When false, Scanner.handleMessage drops every message, including finished lists and
	 * scan-failure reports.
	 */
	private boolean mScannerEnabled = true;

	/**
	 * Must be built on a thread with a Looper, because Scanner is a Handler created with the
	 * default constructor and binds to the current thread's looper. A scan starts here only if
	 * Wi-Fi is already on; otherwise the enabled-state broadcast starts it later.
	 */
	public WifiSettings(Context context, WifiCallback callback) {
		mContext = context;
		mCallback = callback;

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		mConnectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mController = new WifiConfigController();
		mIpSettings = new WifiIpSettings();
		mScanner = new Scanner();

		mWifiList = new ArrayList<WifiScanResult>();

		mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		mReceiver = new BroadcastReceiver() {
			public void onReceive(final Context context, final Intent intent) {
				// Each broadcast is queued for the event thread so onReceive returns at once.
				// Events are handled one at a time, in the order they arrive.
				mEventThread.execute(new Runnable() {
					@Override
					public void run() {
						handleEvent(context, intent);
					}
				});
			}
		};
		// Registered without a handler, so onReceive runs on the main thread and only hands the
		// work off.
		mContext.registerReceiver(mReceiver, mFilter);

		if (mWifiManager.isWifiEnabled()) {
			mScanner.resumeScanWifi();
		}
	}

	/**
	 * Synchronized with unInit so teardown cannot happen halfway through an event; a null mScanner
	 * means unInit has already run.
	 */
	private synchronized void handleEvent(Context context, Intent intent) {

		if (mScanner == null) {
			return;
		}
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			updateWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN));
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

			// Results that arrive while Wi-Fi is not fully on do not refresh the list.
			int wifiState = mWifiManager.getWifiState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
				mScanner.resumeUpdateList();
			}
		} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
			// The supplicant state is mapped to a DetailedState. While not connected, every state
			// except IDLE and SCANNING is forwarded. Otherwise null is passed, which only
			// re-evaluates scan scheduling and clears both in-progress flags.
			SupplicantState supplicantState = intent
					.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			DetailedState state = WifiInfo.getDetailedStateOf(supplicantState);
			if (!mConnected.get() && isHandshakeState(state)) {
				mScanner.resumeUpdateList();
				updateConnectionState(state);
			} else
				updateConnectionState(null);
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			// Each network state change also schedules a list refresh, so the connected entry
			// moves to the top.
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			mConnected.set(info.isConnected());
			mScanner.resumeUpdateList();
			updateConnectionState(info.getDetailedState());

		} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
			updateConnectionState(null);
		}
	}

	/**
	 * Enabled restarts scanning; disabled and any unrecognised value stop both scanning and list
	 * refreshes. Enabling and disabling only notify the callback.
	 */
	private void updateWifiState(int state) {
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			mScanner.resumeScanWifi();
			mCallback.wifiEnabled();
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			mCallback.wifiEnabling();
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			mCallback.wifiDisabling();
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			mScanner.pauseScanWifi();
			mScanner.pauseUpdateList();
			mCallback.wifiDisabled();
			break;
		default:
			mScanner.pauseScanWifi();
			mScanner.pauseUpdateList();
			mCallback.wifiError();
			break;
		}
	}

	/**
	 * Any state other than IDLE and SCANNING counts as part of a connection attempt.
	 */
	private boolean isHandshakeState(DetailedState state) {
		if (state == DetailedState.IDLE || state == DetailedState.SCANNING) {
			return false;
		}
		return true;
	}

	/**
	 * Scanning is paused while authenticating or obtaining an address, and resumed otherwise. The
	 * second block checks mIsAuthenticating so it does not undo the pause from the first. Example:
	 * AUTHENTICATING sets the flag and pauses; since it is not OBTAINING_IPADDR,
	 * mIsObtainingIpaddr is cleared and the resume is skipped.
	 */
	private void updateConnectionState(DetailedState state) {
		if (!mWifiManager.isWifiEnabled()) {
			mScanner.pauseScanWifi();
			return;
		}
		if (state == DetailedState.AUTHENTICATING) {
			mCallback.wifiAuthenticating();
			mIsAuthenticating = true;
			mScanner.pauseScanWifi();
		} else {
			mIsAuthenticating = false;
			mScanner.resumeScanWifi();
		}
		if (state == DetailedState.OBTAINING_IPADDR) {
			mCallback.wifiObtainingIpaddr();
			mIsObtainingIpaddr = true;
			mScanner.pauseScanWifi();
		} else {
			mIsObtainingIpaddr = false;
			if (!mIsAuthenticating)
				mScanner.resumeScanWifi();
		}
		// On CONNECTED the configuration is saved, and priorities are rewritten if a target SSID
		// was chosen.
		if (state == DetailedState.CONNECTED) {
			mCallback.wifiConnected();
			mWifiManager.saveConfiguration();
			updateWifiConfig();
		}
		if (state == DetailedState.FAILED) {
			mCallback.wifiConnectFailed();
		}
		if (state == DetailedState.DISCONNECTED) {
			mCallback.wifiDisconnected();
		}

	}

	/**
	 * On a new thread, sets priority 100000 on the saved network whose unquoted SSID equals
	 * mConnectSSID and priority 1 on every other one, then saves. With zero or one saved networks
	 * there is nothing to rank, so nothing changes.
	 */
	private void updateWifiConfig() {
		if (TextUtils.isEmpty(mConnectSSID)) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				List<WifiConfiguration> configs = mWifiManager
						.getConfiguredNetworks();
				if (configs == null) {
					return;
				}
				if (configs.size() > 1) {
					for (WifiConfiguration conf : configs) {
						if (conf.SSID.replace("\"", "").equals(mConnectSSID)) {
							conf.priority = 100000;
						} else {
							conf.priority = 1;
						}
						mWifiManager.updateNetwork(conf);
					}
					mWifiManager.saveConfiguration();
				}
			}
		};
		t.start();
	}

	/**
	 * Handler that runs scan and list work in order on the thread it was created on. Each scan
	 * runs on a fresh thread and reschedules itself every WIFI_RESCAN_INTERVAL_MS until paused.
	 */
	class Scanner extends Handler {

		/**
		 * Consecutive failed startScan calls; a success or pauseScanWifi resets it.
		 */
		private int mRetry = 0;

		void resumeScanWifi() {
			if (!hasMessages(SCAN_WIFI)) {
				sendEmptyMessage(SCAN_WIFI);
			}
		}

		void resumeUpdateList() {

			if (!hasMessages(UPDATE_LIST)) {
				sendEmptyMessage(UPDATE_LIST);
			}
		}

		/**
		 * Unlike resumeScanWifi, this drops a pending delayed scan, so a scan starts now instead
		 * of up to 10 s later.
		 */
		void forceScan() {
			removeMessages(SCAN_WIFI);
			sendEmptyMessage(SCAN_WIFI);
		}

		/**
		 * Removing SCAN_WIFI also ends the repeating chain, because the next scan is only queued
		 * from handleMessage.
		 */
		void pauseScanWifi() {
			mRetry = 0;
			removeMessages(SCAN_WIFI);
		}

		void pauseUpdateList() {
			removeMessages(UPDATE_LIST);
		}

		@Override
		public void handleMessage(Message msg) {

			if (!mScannerEnabled) {
				return;
			}

			switch (msg.what) {
			case SCAN_WIFI:

				// After three failures in a row (counts 1, 2, 3), WIFI_SCAN_FAIL is posted. The
				// periodic schedule keeps going, so a later success resets the count.
				Thread t = new Thread() {
					public void run() {
						if (mWifiManager.startScan()) {
							mRetry = 0;
						} else {
							if (++mRetry >= 3) {
								sendEmptyMessage(WIFI_SCAN_FAIL);
								return;
							}
						}
					}
				};
				t.start();
				// Queued whether or not this scan succeeds.
				sendEmptyMessageDelayed(SCAN_WIFI, WIFI_RESCAN_INTERVAL_MS);
				break;

			case UPDATE_LIST:
				updateList();
				break;
			case UPDATE_WIFI_LIST:
				// Callers still holding the previous list from getWifiList see it emptied; the
				// callback is then told to read the new one.
				mWifiList.clear();
				mWifiList = (ArrayList<WifiScanResult>) msg.obj;
				mCallback.updateWifiList();
				break;

			case WIFI_SCAN_FAIL:
				mCallback.wifiScanFail();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds the display list on a new thread and posts it to Scanner as UPDATE_WIFI_LIST. From
	 * the top, the order is: the connected network, then one network disabled for an auth, DHCP or
	 * DNS failure, then other saved networks in range, then unsaved networks in reverse natural
	 * order.
	 */
	private void updateList() {

		if (!mWifiManager.isWifiEnabled()) {
			return;
		}
		Thread t = new Thread() {
			public void run() {

				ArrayList<WifiScanResult> wifiList = new ArrayList<WifiScanResult>();

				List<ScanResult> results = mWifiManager.getScanResults();
				if (results == null) {
					return;
				}

				for (ScanResult result : results) {
					// Entries with no SSID and ad-hoc ([IBSS]) entries are left out.
					if (result.SSID == null || result.SSID.length() == 0
							|| result.capabilities.contains("[IBSS]")) {
						continue;
					}
					WifiScanResult wifiScanResult = new WifiScanResult();
					wifiScanResult.BSSID = result.BSSID;
					wifiScanResult.capabilities = result.capabilities;
					wifiScanResult.frequency = result.frequency;
					wifiScanResult.level = result.level;
					wifiScanResult.SSID = result.SSID;
					wifiScanResult.timestamp = result.timestamp;
					wifiScanResult.security = wifiScanResult
							.getSecurity(wifiScanResult.capabilities);
					wifiList.add(wifiScanResult);
				}

				// Reverse order needs WifiScanResult to be Comparable.
				Collections.sort(wifiList, Collections.reverseOrder());

				List<WifiConfiguration> configs = mWifiManager
						.getConfiguredNetworks();
				// If scan results or saved networks cannot be read, nothing is posted and the
				// previous list stays.
				if (configs == null) {
					return;
				}
				String failedSSID = null;
				for (WifiConfiguration conf : configs) {
					// A probe holding only the unquoted SSID is used to find the scanned entry;
					// saved networks that are not in range are skipped.
					WifiScanResult wifiScanResult = new WifiScanResult();
					wifiScanResult.SSID = conf.SSID.replace("\"", "");
					int index = wifiList.indexOf(wifiScanResult);
					if (index == -1) {
						continue;
					}
					// Each match is moved to index 0, so saved networks end up ahead of unsaved
					// ones, in reverse order of the configuration list.
					wifiScanResult = wifiList.remove(index);
					wifiScanResult.status = conf.status;
					wifiScanResult.networkId = conf.networkId;

					try {
						// disableReason is read by reflection from a public field. A failure there
						// or in reading the IP type is printed, and the entry is still added with
						// its status and networkId.
						if (wifiScanResult.status == WifiConfiguration.Status.DISABLED) {
							wifiScanResult.disableReason = Integer.parseInt(String
									.valueOf(getFieldValue(conf,
											"disableReason")));
							if (wifiScanResult.disableReason
									== WifiScanResult.DISABLED_UNKNOWN_REASON) {

								Log.e(TAG, wifiScanResult.SSID + " 未启用 ");
							} else if (wifiScanResult.disableReason
									== WifiScanResult.DISABLED_DNS_FAILURE) {

								Log.e(TAG, wifiScanResult.SSID + " 获取DNS地址失败 ");
							} else if (wifiScanResult.disableReason
									== WifiScanResult.DISABLED_DHCP_FAILURE) {

								Log.e(TAG, wifiScanResult.SSID + " 获取IP地址失败 ");

							} else if (wifiScanResult.disableReason
									== WifiScanResult.DISABLED_AUTH_FAILURE) {
								Log.e(TAG, wifiScanResult.SSID + " 身份验证失败 ");
							}
							// Only these three reasons mark a failed network; if several match,
							// the last one in the configuration list wins.
							if (wifiScanResult.disableReason == WifiScanResult.DISABLED_AUTH_FAILURE
									|| wifiScanResult.disableReason == WifiScanResult.DISABLED_DHCP_FAILURE
									|| wifiScanResult.disableReason == WifiScanResult.DISABLED_DNS_FAILURE) {
								failedSSID = wifiScanResult.SSID;
							}
						}
						wifiScanResult.ipType = mIpSettings.getIpType(conf);
					} catch (Exception e) {
						e.printStackTrace();
					}

					wifiList.add(0, wifiScanResult);

				}
				// Moved ahead of the saved networks, but the connected entry is moved in front of
				// it next.
				if (failedSSID != null) {
					WifiScanResult result = new WifiScanResult();
					result.SSID = failedSSID;
					int index = wifiList.indexOf(result);
					if (index != -1) {
						result = wifiList.remove(index);
						wifiList.add(0, result);
					}
				}

				WifiInfo conectionInfo = mWifiManager.getConnectionInfo();
				// A network id of -1 means no current connection, so no entry is promoted.
				if (conectionInfo.getNetworkId() != -1) {
					WifiScanResult result = new WifiScanResult();
					result.SSID = conectionInfo.getSSID().replace("\"", "");
					int index = wifiList.indexOf(result);
					if (index != -1) {
						result = wifiList.remove(index);
						wifiList.add(0, result);
					}
				}

				NetworkInfo connectNetworkInfo = mConnectivity
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				DetailedState state = connectNetworkInfo.getDetailedState();
				// Mark the top entry while authenticating, obtaining an address or failed
				if (!wifiList.isEmpty()) {
					if (state == DetailedState.AUTHENTICATING
							|| mIsAuthenticating) {
						wifiList.get(0).status = WifiScanResult.AUTHENTICATING;
					} else if (state == DetailedState.OBTAINING_IPADDR
							|| mIsObtainingIpaddr) {
						wifiList.get(0).status = WifiScanResult.OBTAINING_IPADDR;
					} else if (state == DetailedState.FAILED) {
						wifiList.get(0).status = WifiScanResult.CONNECT_FAILURE;
					}
				}

				// mScanner is read once into a local because unInit may set it to null meanwhile;
				// after unInit the built list is discarded.
				Scanner scanner = mScanner;
				if (scanner != null) {
					Message msg = Message.obtain();
					msg.what = UPDATE_WIFI_LIST;
					msg.obj = wifiList;
					scanner.sendMessage(msg);
				}
			}
		};
		t.start();

	}

	/**
	 * getField finds only public fields, including inherited ones; a missing field throws
	 * NoSuchFieldException, which the callers catch.
	 */
	private Object getFieldValue(Object obj, String fieldName)
			throws Exception {
		Field field = obj.getClass().getField(fieldName);
		return field.get(obj);
	}

	/**
	 * Matches four dot-separated parts, each 0 to 255. The lookahead stops the first branch from
	 * taking three-digit parts, so 256 and 099 fail while one- or two-digit parts such as 08 pass.
	 * Null input throws, which setStaticIp turns into FAILURE.
	 */
	public static boolean isIpAddress(String ipAddress) {
		Pattern pattern = Pattern
				.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
		return pattern.matcher(ipAddress).matches();
	}

	public boolean setWifiEnabled(boolean enabled) {
		return mWifiManager.setWifiEnabled(enabled);
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public int getWifiState() {
		return mWifiManager.getWifiState();
	}

	/**
	 * Gives the coarse State of the Wi-Fi network, not the DetailedState used in events.
	 */
	public State getNetworkInfoState() {
		NetworkInfo networkInfo = mConnectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo.getState();
	}

	/**
	 * Records ssid as the preferred network. On a new thread, it reuses the saved configuration
	 * with the same unquoted SSID or adds a new one, then enables it with disableOthers true. For
	 * a saved network, a non-empty password rewrites its configuration under the same networkId.
	 * If that network is the current one, disconnectWifi disables it and the later enableNetwork
	 * turns it back on. A null or empty password just re-enables it.
	 */
	public void connectWifi(final String ssid, final String password,
			final int security) {
		mConnectSSID = ssid;
		Thread t = new Thread() {
			@Override
			public void run() {
				List<WifiConfiguration> configs = mWifiManager
						.getConfiguredNetworks();
				if (configs == null) {
					return;
				}
				for (WifiConfiguration conf : configs) {
					if (conf.SSID.replace("\"", "").equals(ssid)) {
						int netId = conf.networkId;
						if (password != null && !password.isEmpty()) {
							WifiConfiguration config = mController.getConfig(
									ssid, password, security);
							if (config == null) {
								return;
							}
							config.networkId = netId;
							mWifiManager.updateNetwork(config);
							mWifiManager.saveConfiguration();

							WifiInfo conectionInfo = mWifiManager
									.getConnectionInfo();
							if (netId == conectionInfo.getNetworkId()) {
								disconnectWifi();
							}
						}
						mWifiManager.enableNetwork(netId, true);
						Scanner scanner = mScanner;
						if (scanner != null && mWifiManager.isWifiEnabled()) {
							scanner.resumeScanWifi();
							scanner.resumeUpdateList();
						}
						return;
					}
				}
				// No saved network has this SSID, so a new configuration is added and saved before
				// it is enabled.
				WifiConfiguration config = mController.getConfig(ssid,
						password, security);
				int networkId = mWifiManager.addNetwork(config);

				mWifiManager.saveConfiguration();
				mWifiManager.enableNetwork(networkId, true);
				Scanner scanner = mScanner;
				if (scanner != null && mWifiManager.isWifiEnabled()) {
					scanner.resumeScanWifi();
					scanner.resumeUpdateList();
				}
			}
		};
		t.start();
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		return mWifiManager.getConfiguredNetworks();
	}

	/**
	 * Runs on the caller's thread, unlike connectWifi; scanning and a list refresh are then
	 * requested so removed networks drop out of the list.
	 */
	public void removeAllNetwork() {
		List<WifiConfiguration> configs = mWifiManager
				.getConfiguredNetworks();
		if (configs != null)
			for (WifiConfiguration conf : configs)
				mWifiManager.removeNetwork(conf.networkId);

		mWifiManager.saveConfiguration();
		if (mWifiManager.isWifiEnabled()) {
			mScanner.resumeScanWifi();
			mScanner.resumeUpdateList();
		}
	}

	public ArrayList<WifiScanResult> getWifiList() {
		return mWifiList;
	}

	public WifiInfo getConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}

	public DhcpInfo getDhcpInfo() {
		return mWifiManager.getDhcpInfo();
	}

	/**
	 * Disables the current network before disconnecting so the supplicant does not rejoin it at
	 * once. Each step stops at the first false, and the configuration is saved only when both
	 * succeed. Returns false with nothing changed when not connected (id -1).
	 */
	public boolean disconnectWifi() {
		WifiInfo conectionInfo = mWifiManager.getConnectionInfo();
		if (conectionInfo.getNetworkId() == -1) {
			return false;
		}
		boolean result = mWifiManager.disableNetwork(conectionInfo
				.getNetworkId());

		if (!result)
			return result;

		result = mWifiManager.disconnect();
		if (!result)
			return result;
		mWifiManager.saveConfiguration();
		return result;

	}

	public boolean removeNetwork(int netId) {
		boolean result = mWifiManager.removeNetwork(netId);
		if (!result)
			return result;
		mWifiManager.saveConfiguration();
		if (mWifiManager.isWifiEnabled()) {
			mScanner.resumeScanWifi();
			mScanner.resumeUpdateList();
		}
		return result;
	}

	/**
	 * Clears every pending Scanner message and makes handleMessage ignore new ones. Broadcasts
	 * still reach handleEvent, which keeps calling callbacks and queueing messages that are then
	 * dropped.
	 */
	public void pauseWifiHandleEvent() {
		mScannerEnabled = false;
		mScanner.removeCallbacksAndMessages(null);
		Log.e(TAG, "WIFI处理已暂停 ");
	}

	/**
	 * forceScan restarts the scan chain that the pause removed; list refreshes wait for the next
	 * scan results broadcast.
	 */
	public void resumeWifiHandleEvent() {
		mScannerEnabled = true;
		resumeWifiScan();
		Log.e(TAG, "WIFI处理已恢复 ");
	}

	public void pauseWifiScan() {
		if (mWifiManager.isWifiEnabled()) {
			mScanner.pauseScanWifi();
		}
	}

	public void resumeWifiScan() {
		if (mWifiManager.isWifiEnabled()) {
			mScanner.forceScan();
		}
	}

	/**
	 * Synchronous, unlike connectWifi. It adds a new configuration for ssid, applies the static
	 * addresses, and saves and enables it only on SUCCESS. Otherwise the network it just added is
	 * removed and ILLEGAL or FAILURE is returned.
	 */
	public int staticIpConnect(String ssid, String password, int security,
			String ipAddress, String dns, String gateway) {
		mConnectSSID = ssid;
		WifiConfiguration config = mController.getConfig(ssid, password,
				security);
		int networkId = mWifiManager.addNetwork(config);
		int result = setStaticIp(networkId, ipAddress, dns, gateway);

		if (result == SUCCESS) {
			mWifiManager.saveConfiguration();
			mWifiManager.enableNetwork(networkId, true);
			if (mWifiManager.isWifiEnabled()) {
				mScanner.resumeScanWifi();
				mScanner.resumeUpdateList();
			}
		} else {
			removeNetwork(networkId);
		}
		return result;
	}

	/**
	 * All three addresses are checked before anything changes, so ILLEGAL leaves the configuration
	 * untouched, and any exception from the IP settings helper gives FAILURE. If netId is the
	 * current network, disconnectWifi disables it, and enableNetwork with disableOthers true turns
	 * it back on so it reconnects with the new settings.
	 */
	public int setStaticIp(int netId, String ipAddress, String dns,
			String gateway) {
		try {
			if (!isIpAddress(ipAddress) || !isIpAddress(dns)
					|| !isIpAddress(gateway)) {
				return ILLEGAL;
			}
			mIpSettings.setStaticIpConfig(mWifiManager, netId, ipAddress,
					gateway, dns);
			WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
			if (netId == wifiInfo.getNetworkId()) {
				disconnectWifi();
			}
			mWifiManager.saveConfiguration();
			mWifiManager.enableNetwork(netId, true);
			return SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FAILURE;
	}

	/**
	 * Same reconnect sequence as setStaticIp, but with no address checks; only an exception from
	 * the helper gives FAILURE.
	 */
	public int setDHCP(int netId) {

		try {
			mIpSettings.setDhcpConfig(mWifiManager, netId);
		} catch (Exception e) {
			e.printStackTrace();
			return FAILURE;
		}
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (netId == wifiInfo.getNetworkId()) {
			disconnectWifi();
		}
		mWifiManager.saveConfiguration();
		mWifiManager.enableNetwork(netId, true);
		return SUCCESS;
	}

	/**
	 * Returns null when saved networks cannot be read, when no configuration has netId, or when
	 * the helper throws; getStaticGateway and getStaticDns use the same lookup.
	 */
	public String getStaticIp(int netId) {
		String ip = null;
		List<WifiConfiguration> configs = mWifiManager
				.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		for (WifiConfiguration conf : configs) {
			if (conf.networkId == netId) {
				try {
					ip = mIpSettings.getStaticIp(conf);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return ip;
	}

	public String getStaticGateway(int netId) {
		String gateway = null;
		List<WifiConfiguration> configs = mWifiManager
				.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		for (WifiConfiguration conf : configs) {
			if (conf.networkId == netId) {
				try {
					gateway = mIpSettings.getStaticGateway(conf);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

		}
		return gateway;
	}

	public String getStaticDns(int netId) {
		String dns = null;
		List<WifiConfiguration> configs = mWifiManager
				.getConfiguredNetworks();
		if (configs == null) {
			return null;
		}
		for (WifiConfiguration conf : configs) {
			if (conf.networkId == netId) {
				try {
					dns = mIpSettings.getStaticDns(conf);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return dns;
	}

	/**
	 * Synchronized with handleEvent, so an event already running finishes first, and events queued
	 * later see the null mScanner and return. Worker threads check their own copy of mScanner
	 * before posting.
	 */
	public synchronized void unInit() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mScanner != null) {
			mScanner.removeCallbacksAndMessages(null);
			mScanner = null;
		}
	}

}
