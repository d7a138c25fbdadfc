/*
 * Lists the purifier operating modes. Each constant names the JSON string Jackson reads and writes
 * for it, and supplies the title, detail and icon resources that DescriptiveEnum requires.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty
import nl.daldevio.android.shared.localization.DescriptiveEnum
import nl.daldevio.android.wifidevices.R

enum class PurifierMode : DescriptiveEnum {
    @JsonProperty ("manual") Manual {
        override fun descriptionResource() = R.string.purifier_mode_manual
        override fun explanationResource() = R.string.purifier_mode_manual_detail
        override fun iconResource() = R.drawable.ic_mode_manual
    },
    @JsonProperty("auto") Auto {
        override fun descriptionResource() = R.string.purifier_mode_auto
        override fun explanationResource() = R.string.purifier_mode_auto_detail
        override fun iconResource() = R.drawable.ic_mode_auto
    },
    @JsonProperty("sleep") Sleep {
        override fun descriptionResource() = R.string.purifier_mode_sleep
        override fun explanationResource() = R.string.purifier_mode_sleep_detail
        override fun iconResource() = R.drawable.ic_mode_sleep
    },
}
