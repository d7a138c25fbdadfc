/*
 * Lists the warnings an air cooler can report in its warning list. The only one, sent as
 * water_level, overrides just its label string.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class AirCoolerWarning : DescriptiveEnum {
    @JsonProperty ("water_level") WaterLevel {
        override fun descriptionResource() = R.string.air_cooler_warning_water_level
    }
}
