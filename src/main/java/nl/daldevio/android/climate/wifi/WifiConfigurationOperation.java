package nl.daldevio.android.climate.wifi;

/**
 * The operational modes of this service.
 */

public enum WifiConfigurationOperation {
    /**
     * IDLE is the only mode where scans and found-network events are ignored.
     */
    IDLE,

    MODE_CONNECT_TO_DEVICE,
    MODE_MAINTAIN_CONNECTIVITY,


    MODE_DISCONNECT_FROM_DEVICE,
    /**
     * Like MODE_DISCONNECT_FROM_DEVICE, but stays active after DISCONNECTED so that a reappearing
     * setup network is reported as an error.
     */
    MODE_DISCONNECT_FROM_DEVICE_KEEP_WATCHING,
}
