/*
 * Tracks the SSID of the current Wi-Fi connection and reports each change to a single listener.
 * startWatching takes the current SSID as the starting value and registers for Wi-Fi state and
 * connectivity broadcasts. On each broadcast, onReceive re-reads the SSID and passes the old and
 * new names to the listener when they differ. stopWatching clears the listener and unregisters, so
 * it needs a prior startWatching.
 */
package nl.daldevio.android.climate.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiNetworkWatcher extends BroadcastReceiver
{
    private final static String TAG = WifiNetworkWatcher.class.getSimpleName();
    private String lastNetworkName = null;
    private Context context;
    private WifiConfigurationHelper helper;
    private WifiNetworkWatcher.Listener listener;

    public WifiNetworkWatcher(Context context) {
        this.context = context;
        helper = new WifiConfigurationHelper(context);
    }

    public void startWatching(WifiNetworkWatcher.Listener listener) {
        // Get current active network SSID
        lastNetworkName = helper.getCurrentNetworkSSID();
        this.listener = listener;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(this, intentFilter);
    }

    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "Active network: " + helper.getCurrentNetwork());

        final String networkName = helper.getCurrentNetworkSSID();

        // A null SSID means not connected to Wi-Fi, so a change between mobile data and no network
        // is skipped.
        if (lastNetworkName == null && networkName == null)
            // Do not report when switching between wifi networks and mobile data.
            return;

        // For example, "Home" then null reports ("Home", null) and stores null; a second null is
        // then skipped by the check above.
        if (lastNetworkName == null || !lastNetworkName.equals(networkName)) {
            // Store the new network and report this back to the flow
            listener.onWifiNetworkChanged(lastNetworkName, networkName);
            lastNetworkName = networkName;
        }
    }

    public void stopWatching()
    {
        listener = null;
        context.unregisterReceiver(this);
    }

    public interface Listener {
        void onWifiNetworkChanged(String previousNetworkName, String currentNetworkName);
    }

}
