/*
 * Lists the dehumidifier's operating modes. Jackson maps each mode to the lowercase name in its
 * JsonProperty. Through DescriptiveEnum, each mode also links to two Android string resources: a
 * short description and a longer explanation. Every constant returns a non-null resource ID,
 * although the return type allows null.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class DehumidifierMode : DescriptiveEnum {
    /**
     * Each constant has its own body so it can return its own pair of resources. A new mode needs
     * a JsonProperty name and both overrides.
     */
    @JsonProperty("dehumidify")
    Dehumidify {
        override fun descriptionResource(): Int? =
            R.string.dehumidifier_mode_dehumidify

        override fun explanationResource(): Int? =
            R.string.dehumidifier_mode_dehumidify_detail
    },
    @JsonProperty("automatic")
    Automatic {
        override fun descriptionResource(): Int? =
            R.string.dehumidifier_mode_auto

        override fun explanationResource(): Int? =
            R.string.dehumidifier_mode_auto_detail
    },
    @JsonProperty("continuous")
    Continuous {
        override fun descriptionResource(): Int? =
            R.string.dehumidifier_mode_continuous

        override fun explanationResource(): Int? =
            R.string.dehumidifier_mode_continuous_detail
    },
    @JsonProperty("laundry")
    Laundry {
        override fun descriptionResource(): Int? =
            R.string.dehumidifier_mode_laundry

        override fun explanationResource(): Int? =
            R.string.dehumidifier_mode_laundry_detail
    },
    @JsonProperty("fan")
    Fan {
        override fun descriptionResource(): Int? =
            R.string.dehumidifier_mode_fan

        override fun explanationResource(): Int? =
            R.string.dehumidifier_mode_fan_detail
    },
}
