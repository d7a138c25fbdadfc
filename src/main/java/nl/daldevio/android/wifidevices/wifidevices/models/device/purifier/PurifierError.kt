/*
 * Lists the sensor faults a purifier can report, mapping each JSON error code to a constant that
 * carries a localized description resource.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class PurifierError : DescriptiveEnum {
    @JsonProperty("pm2_5_defect")
    Pm25Defect {
        override fun descriptionResource(): Int =
            R.string.purifier_error_pm2_5_defect
    },

    @JsonProperty("temp_defect")
    TemperatureDefect {
        override fun descriptionResource(): Int =
            R.string.purifier_error_temperature_sensor_defect
    },
}
