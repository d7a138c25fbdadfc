/*
 * Lists the air cooler's three fan speeds, each with a lowercase JSON name for Jackson and its own
 * label string and icon.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class AirCoolerFanSpeed : DescriptiveEnum {
    /**
     * Jackson uses the quoted name, so renaming a constant keeps the JSON form, but editing the
     * quoted text changes it.
     */
    @JsonProperty("low") Low {
        override fun descriptionResource() = R.string.fan_speed_low
        override fun iconResource() = R.drawable.ic_fan_speed_low
    },
    @JsonProperty("medium") Medium {
        override fun descriptionResource() = R.string.fan_speed_medium
        override fun iconResource() = R.drawable.ic_fan_speed_medium
    },
    @JsonProperty("high") High {
        override fun descriptionResource() = R.string.fan_speed_high
        override fun iconResource() = R.drawable.ic_fan_speed_high
    }
}
