package nl.daldevio.android.climate.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Thin wrapper over WifiManager. Configured SSIDs are stored quoted, so names are quoted before
 * compare and unquoted on read.
 */
public class WifiConfigurationHelper {

    private WifiManager wifiManager;

    public WifiConfigurationHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Find the configured network with the given name.
     *
     * @param ssid The network name
     * @return The matching configured network, or null if none matches.
     */
    public WifiConfiguration getWifiConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        String quotedName = convertToQuotedString(ssid);

        // getConfiguredNetworks may return null, for example when wifi is off; that counts as no
        // match.
        if (configurations != null)
            for (WifiConfiguration configuration : configurations)
                if (quotedName.equals(configuration.SSID))
                    return configuration;

        return null;
    }

    /**
     * @return True on success, false on failure.
     */
    public boolean removeNetwork(WifiConfiguration configuration) {
        // A null configuration counts as success, since there is nothing to remove.
        return configuration == null || wifiManager.removeNetwork(configuration.networkId);
    }

    /**
     * Simply retrieve the name of the network we are currently connected to.
     *
     * @return The SSID without quotes, or null when not connected.
     */
    public String getCurrentNetworkSSID() {
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // A null or all-zero BSSID is treated as not associated, even if an SSID string is
        // present.
        if (connectionInfo == null || connectionInfo.getBSSID() == null ||
                connectionInfo.getBSSID().equals("00:00:00:00:00:00"))
            return null;

        return trimQuotes(connectionInfo.getSSID());
    }

    public WifiInfo getCurrentNetwork(){
        return wifiManager.getConnectionInfo();
    }

    /**
     * Re-enable all configured networks, disabling the others when enabling
     * the network with the given SSID.
     */
    public void restoreNetworks(String SSID) {
        // A null or empty SSID becomes "", which matches no configuration, so every network is
        // enabled and none disables the others.
        String quotedName = convertToQuotedString(SSID);
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

        if (configurations != null && !configurations.isEmpty()) {
            for (WifiConfiguration configuration : configurations) {
                if (configuration != null && configuration.SSID != null)
                    wifiManager.enableNetwork(configuration.networkId, configuration.SSID.equals(quotedName));
                Log.v("WifiConfigurationHelper", "----Config: " + configuration);

            }
        }
    }

    /**
     * Convert the given string to a quoted string.
     */
    private static String convertToQuotedString(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        final int lastPos = str.length() - 1;
        // Already quoted input is returned unchanged, so "Home" and "\"Home\"" both compare as
        // "\"Home\"".
        if (lastPos < 0 || (str.charAt(0) == '"' && str.charAt(lastPos) == '"')) {
            return str;
        }

        return '"' + str + '"';
    }

    public static String trimQuotes(final String str) {
        if (str != null && !str.isEmpty()) {
            // Strips any number of leading and trailing quotes; "\"Home\"" becomes Home.
            return str.replaceAll("^\"*", "").replaceAll("\"*$", "");
        } else {
            return str;
        }
    }
}
