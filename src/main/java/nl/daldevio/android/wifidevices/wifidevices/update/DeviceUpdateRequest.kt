/*
 * Request body for startUpdate, carrying a single updatePackage string.
 */
package nl.daldevio.android.wifidevices.wifidevices.update

data class DeviceUpdateRequest(val updatePackage: String)
