package nl.daldevio.android.climate.wifi;

/**
 * Enumeration of progress during operations. This is the current status, what we are doing
 * at the moment.
 */
public enum WifiConfigurationProgress {

    /** Currently doing nothing. */
    IDLE,

    /** Scanning for the Daldevio network, with the intention of connecting. */
    CONNECT_SCANNING,

    /** Connecting to the Daldevio network. */
    CONNECT_CONNECTING,

    /** Is connected to the Daldevio network. */
    CONNECT_CONNECTED,


    /** Is disconnecting from the daldevio network. */
    DISCONNECT_DISCONNECTING,

    /** Reconnecting. */
    DISCONNECT_RECONNECTING,

    /**
     * Reconnected to another network.
     * If the Daldevio network is found again, the failure is reported.
     */
    DISCONNECT_RECONNECTED
}
