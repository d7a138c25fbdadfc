/*
 * Lists the socket error codes, with each constant bound by Jackson to its JSON string.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import com.fasterxml.jackson.annotation.JsonProperty

enum class EnergySocketErrorEnum {

    @JsonProperty("fuse_protection")
    FuseProtection,

    @JsonProperty("thermal_protection")
    ThermalProtection,
}
