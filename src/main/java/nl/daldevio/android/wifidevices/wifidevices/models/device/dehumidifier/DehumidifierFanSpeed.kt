/*
 * Fan speeds that Jackson maps to the strings low and high.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier

import com.fasterxml.jackson.annotation.JsonProperty

enum class DehumidifierFanSpeed {
    @JsonProperty("low")
    Low,
    @JsonProperty("high")
    High,
}
