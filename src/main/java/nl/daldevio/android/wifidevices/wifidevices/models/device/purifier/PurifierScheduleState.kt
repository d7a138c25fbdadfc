/*
 * Holds the mode and fan speed that a schedule applies, stored in JSON as "mode" and "fan_speed"
 * and defaulting to Auto at speed 1.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

data class PurifierScheduleState(
        @JsonProperty("mode")
        var mode: PurifierMode = PurifierMode.Auto,
        @JsonProperty("fan_speed")
        var fanSpeed: Int = 1
) : ScheduleStateModel {

    companion object {
        /**
         * Delegates to PurifierState, so scheduled and live fan speeds share one range per model.
         */
        fun fanSpeedRange(model: Purifier.Model): IntRange {
            return PurifierState.fanSpeedRange(model)
        }
    }
}
