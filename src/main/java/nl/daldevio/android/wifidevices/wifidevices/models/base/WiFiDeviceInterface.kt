package nl.daldevio.android.wifidevices.wifidevices.models.base

interface WiFiDeviceInterface {
    val identifier: String
    val type: WiFiDeviceType
    /**
     * Read-only here; AbstractWiFiDevice narrows it to a typed, writable state.
     */
    val state: WiFiDeviceState

    /**
     * Indicates which services should be enabled for the specific device. All features must
     * be implemented in the `state` property, but those not listed here will not have a service running.
     */
    val features: Set<WiFiDeviceFeature>

    var isOnline: Boolean
    var model: String?
    var version: String?
    var name: String?
    val wifiSSID: String?
    val wifiStrength: Int?
    var externalInfo: String?

    /**
     * Used for developement and demo mode
     */
    var isDevelopmentDevice: Boolean

    /**
     * Sends the patch model to the device.
     * @param completion Called when sending the patch finished, with the error if it failed.
     */
    fun sendPatch(completion: ((Throwable?) -> Unit)? = null)
}
