/*
 * Lets a step register for configuration callbacks and ask the host to join or leave the
 * configuration network.
 */
package nl.daldevio.android.climate.setup.device.base;

public interface WifiConfigurationHandler {
    void setConfigurationListener(WifiConfigurationListener wifiConfigurationListener);
    void connectToConfigurationNetwork();
    void disconnectFromConfigurationNetwork(boolean removePreference);
}
