/*
 * STAND-IN for the Wi-Fi helper library com.thanosfisherman.wifiutils, which no registry serves. Only the
 * members ClimateWifiConfigurationService calls, working through Android's WifiManager:
 *   WifiUtils.withContext(context).scanWifi(listener).start()  starts a scan and hands the listener the scan
 *       results when the system announces them (SCAN_RESULTS_AVAILABLE_ACTION); the last results at once when
 *       the system refuses to scan.
 *   WifiUtils.withContext(context).connectWith(ssid, password).setTimeout(ms).onConnectionResult(listener)
 *       .start()  adds a WPA network with that password, enables it and reconnects; the listener hears true once
 *       the phone is on that SSID (NETWORK_STATE_CHANGED_ACTION), false when the system refuses or the timeout
 *       ends first.
 */
package com.thanosfisherman.wifiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.thanosfisherman.wifiutils.wifiScan.ScanResultsListener;

public class WifiUtils {

    private final Context context;
    private final WifiManager wifiManager;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public Scan scanWifi(ScanResultsListener listener) {
        return new Scan(listener);
    }

    public Connection connectWith(String ssid, String password) {
        return new Connection(ssid, password);
    }

    public class Scan {
        private final ScanResultsListener listener;

        private Scan(ScanResultsListener listener) {
            this.listener = listener;
        }

        @SuppressWarnings("deprecation")
        public void start() {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    context.unregisterReceiver(this);
                    listener.onScanResults(wifiManager.getScanResults());
                }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            if (!wifiManager.startScan()) {
                receiver.onReceive(context, null);
            }
        }
    }

    public class Connection {
        private final String ssid;
        private final String password;
        private long timeoutMillis = 30000;
        private ConnectionResultListener listener = connected -> { };

        private Connection(String ssid, String password) {
            this.ssid = ssid;
            this.password = password;
        }

        public Connection setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        public Connection onConnectionResult(ConnectionResultListener listener) {
            this.listener = listener;
            return this;
        }

        @SuppressWarnings("deprecation")
        public void start() {
            WifiConfiguration configuration = new WifiConfiguration();
            configuration.SSID = '"' + ssid + '"';
            configuration.preSharedKey = '"' + password + '"';
            // Unlike the library, which on Android 10 and later connects through
            // WifiNetworkSpecifier, this stub always uses addNetwork with a WPA key. Android
            // refuses that for apps targeting Android 10 or later, so the listener then hears
            // false at once.
            int networkId = wifiManager.addNetwork(configuration);
            if (networkId == -1 || !wifiManager.enableNetwork(networkId, true) || !wifiManager.reconnect()) {
                listener.onConnectionResult(false);
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (intent == null || (info != null && configuration.SSID.equals(info.getSSID()))) {
                        context.unregisterReceiver(this);
                        handler.removeCallbacksAndMessages(null);
                        listener.onConnectionResult(intent != null);
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            handler.postDelayed(() -> receiver.onReceive(context, null), timeoutMillis);
        }
    }
}
