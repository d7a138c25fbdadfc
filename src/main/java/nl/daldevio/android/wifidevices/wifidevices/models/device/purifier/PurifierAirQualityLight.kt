/*
 * Lists the modes of the purifier's air quality light, mapping each JSON string to a constant and
 * each constant to a description string resource.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class PurifierAirQualityLight : DescriptiveEnum{
    @JsonProperty("off")
    Off {
        override fun descriptionResource(): Int =
            R.string.purifier_aql_off
    },

    /**
     * The JSON value full_on maps to the constant On, so the wire name and the Kotlin name differ
     * only here.
     */
    @JsonProperty("full_on")
    On {
        override fun descriptionResource(): Int =
            R.string.purifier_aql_on
    },

    @JsonProperty("breathe")
    Breathe {
        override fun descriptionResource(): Int =
            R.string.purifier_aql_breathe
    }
}
