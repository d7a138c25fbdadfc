/*
 * Update failures as singleton IllegalStateException objects, so they can be thrown and matched by
 * identity.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

sealed class DeviceUpdateError(private val errorMessage: String) : IllegalStateException() {
    object AlreadyRunning : DeviceUpdateError("An update is already running for this device")
    object NoUpdateAvailable : DeviceUpdateError("No update is available for this device")
    object UpdateTimeout : DeviceUpdateError("The update timed out")
    object DeviceDidNotUpdate : DeviceUpdateError("Device failed to install the update")
    object DeviceNotReady : DeviceUpdateError("Device is not ready to be updated")

    /**
     * Needed since IllegalStateException() is built without a message, which would otherwise stay
     * null.
     */
    override val message: String?
        get() = errorMessage
}
