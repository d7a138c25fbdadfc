/*
 * Firmware info from getUpdateState; versions and updatePackage may be null, status is not.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

data class DeviceUpdateState(
    val version: String?,
    val latestVersion: String?,
    val updateAvailable: Boolean = false,
    val updatePackage: String?,
    val status: DeviceUpdateStatus
)
