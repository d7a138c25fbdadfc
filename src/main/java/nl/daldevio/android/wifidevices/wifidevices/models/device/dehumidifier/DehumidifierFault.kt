/*
 * Fault codes that Jackson maps to the strings coil and water_full.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier

import com.fasterxml.jackson.annotation.JsonProperty

enum class DehumidifierFault {
    @JsonProperty("coil")
    Coil,
    @JsonProperty("water_full")
    WaterFull,
}
