package nl.daldevio.android.wifidevices.wifidevices.models.base

/**
 * Indicates which services should be enabled for the specific device. All features must
 * be implemented in the `state` property, but those not listed here will not have a service running.
 */
enum class WiFiDeviceFeature {
    /**
     * Only listed features get a running service; the state must still support all of them.
     */
    Timer,
    Schedule,
    Lockable
}
