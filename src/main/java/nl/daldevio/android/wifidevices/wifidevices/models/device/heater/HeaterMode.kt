/*
 * Defines the two heater modes, which Jackson reads and writes as "low" and "high", each with a
 * localized description resource.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.heater

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class HeaterMode : DescriptiveEnum {
    @JsonProperty("low")
    Low {
        override fun descriptionResource(): Int? = R.string.heater_mode_low
    },

    @JsonProperty("high")
    High {
        override fun descriptionResource(): Int? = R.string.heater_mode_high
    }
    ;

    /**
     * Low gives High and High gives Low. The when lists every constant, so any new mode must be
     * handled here.
     */
    fun flipped(): HeaterMode {
        return when(this) {
            Low -> High
            High -> Low
        }
    }
}
