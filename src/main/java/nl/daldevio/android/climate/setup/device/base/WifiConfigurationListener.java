/*
 * Callbacks a setup step receives from the Wi-Fi configuration host: progress updates and final
 * results, each tied to the operation it belongs to.
 */
package nl.daldevio.android.climate.setup.device.base;

import nl.daldevio.android.climate.wifi.WifiConfigurationOperation;
import nl.daldevio.android.climate.wifi.WifiConfigurationProgress;
import nl.daldevio.android.climate.wifi.WifiConfigurationResult;

public interface WifiConfigurationListener {
    void onWifiConfigurationProgress(WifiConfigurationOperation wifiConfigurationOperation, WifiConfigurationProgress wifiConfigurationProgress);
    void onWifiConfigurationResult(WifiConfigurationOperation wifiConfigurationOperation, WifiConfigurationResult wifiConfigurationResult);
    /**
     * Unlike the other two callbacks, a timeout carries no operation or result value.
     */
    void onWifiConfigurationTimeout();
}
