/*
 * Lists the supported device kinds, each with a localized name resource, a config network name and
 * password, and a JSON value that withJsonName matches incoming type strings against.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.base

import nl.daldevio.android.shared.localization.LocalizableEnum
import nl.daldevio.android.wifidevices.R

/**
 * No entry overrides configPassword, so every type shares the same default password.
 */
enum class WiFiDeviceType(jsonName: String? = null, override val nameResource: Int, val configNetwork: String, val configPassword: String = "SetupPass" ) : LocalizableEnum {
    Heater(nameResource = R.string.device_heater, configNetwork = "HeaterSetup"),
    Dehumidifier(nameResource = R.string.device_dehumidifier, configNetwork = "DehumidifierSetup"),
    Purifier(nameResource = R.string.device_purifier, configNetwork = "AirPurifierSetup"),
    AirCooler(nameResource = R.string.device_air_cooler, configNetwork = "AirCoolerSetup"),
    P1Dongle(nameResource = R.string.device_p1dongle, configNetwork = "P1meterSetup"),
    EnergyMeter(nameResource = R.string.device_energymeter, configNetwork = "KwhmeterSetup"),
    Socket(nameResource = R.string.device_socket, configNetwork = "SocketSetup"),
    EnergySocket(nameResource = R.string.device_energy_socket, configNetwork = "EnergysocketSetup");

    /**
     * No entry passes jsonName, so P1Dongle's value is "p1dongle".
     */
    val jsonValue = jsonName ?: name.lowercase()

    companion object {

        // Matching ignores case, so "HEATER" gives Heater, and an unknown name gives null.
        fun withJsonName(name: String): WiFiDeviceType? = values().find { it.jsonValue.equals(name, true) }
    }
}
