/*
 * Lists the air cooler's three operating modes with their JSON names. Unlike the fan speeds, each
 * mode also gives an explanation string besides its label and icon, so a longer description can be
 * shown.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class AirCoolerMode : DescriptiveEnum {
    /**
     * Manual is the default mode in both AirCoolerState and AirCoolerScheduleState.
     */
    @JsonProperty("manual") Manual {
        override fun descriptionResource() = R.string.air_cooler_mode_manual
        override fun explanationResource() = R.string.air_cooler_mode_manual_detail
        override fun iconResource() = R.drawable.ic_mode_manual
    },
    @JsonProperty("sleep") Sleep {
        override fun descriptionResource() = R.string.air_cooler_mode_sleep
        override fun explanationResource() = R.string.air_cooler_mode_sleep_detail
        override fun iconResource() = R.drawable.ic_mode_sleep
    },
    @JsonProperty("natural") Natural {
        override fun descriptionResource() = R.string.air_cooler_mode_natural
        override fun explanationResource() = R.string.air_cooler_mode_natural_detail
        override fun iconResource() = R.drawable.ic_mode_natural
    }
}
