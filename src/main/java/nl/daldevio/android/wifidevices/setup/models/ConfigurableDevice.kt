/*
 * Holds what setup learns about one device: its type, name, address, firmware and challenge
 * values. It forwards network scan and connect calls to the shared DeviceSetup object.
 */
package nl.daldevio.android.wifidevices.setup.models

import nl.daldevio.android.wifidevices.setup.DeviceSetup
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType

data class ConfigurableDevice(
    val deviceType: WiFiDeviceType,
    var name: String? = null,
    var macAddress: String? = null,
    var firmwareVersion: String? = null,
    var linkChallenge: String,
    var challengeResponse: String? = null
) {

    suspend fun listNetworks(): List<WiFiScanResult> = DeviceSetup.listNetworks()

    /**
     * The ssid and password go straight to DeviceSetup; none of this device's own fields is passed
     * along.
     */
    suspend fun connectToNetwork(ssid: String, password: String) {
        DeviceSetup.connectToNetwork(ssid, password)
    }

}
