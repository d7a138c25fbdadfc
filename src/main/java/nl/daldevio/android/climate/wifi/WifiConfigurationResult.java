package nl.daldevio.android.climate.wifi;

/**
 * Enumeration describing possible errors and results.
 */

public enum WifiConfigurationResult {
    /**
     * Every ERROR_ value, once passed to setResult, sends the service back to IDLE.
     */
    ERROR_WIFI_NOT_ENABLED,
    ERROR_WIFI_NOT_CONNECTED,               // when not connected to Wifi, abort.
    ERROR_WIFI_CONNECTED_TO_DEVICE,         // when connected to the configuration network, abort.
    ERROR_NETWORK_NOT_FOUND,                // after timeout elapsed.
    ERROR_FAILED_TO_CONNECT,                // failed to connect to DaldeVio network
    ERROR_DISCONNECTED_FROM_DEVICE,         // network changed before we were done.
    ERROR_NETWORK_REAPPEARED,               // network reappeared after it was asked to disconnect

    /**
     * The only result that moves the service into MODE_MAINTAIN_CONNECTIVITY.
     */
    CONNECTED,                              // Successfully connected to Daldevio network
    DISCONNECTED,                          // Successfully disconnected.
}
