/*
 * Lists the air quality levels a purifier reports. JsonProperty binds each level to its lowercase
 * JSON string, and DescriptiveEnum gives each one a localized description resource.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class PurifierAirQuality : DescriptiveEnum {
    /**
     * Jackson matches these lowercase strings, not the Kotlin constant names, when it reads or
     * writes the value.
     */
    @JsonProperty("excellent")
    Excellent {
        override fun descriptionResource(): Int =
            R.string.purifier_aq_excellent
    },

    @JsonProperty("good")
    Good {
        override fun descriptionResource(): Int =
            R.string.purifier_aq_good
    },

    @JsonProperty("bad")
    Bad {
        override fun descriptionResource(): Int =
            R.string.purifier_aq_bad
    },

    @JsonProperty("polluted")
    Polluted {
        override fun descriptionResource(): Int =
            R.string.purifier_aq_polluted
    }
}
