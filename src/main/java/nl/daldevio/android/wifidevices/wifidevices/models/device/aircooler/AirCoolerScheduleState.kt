/*
 * Holds the settings a scheduled air cooler entry applies: the mode, fan, oscillate and cool
 * fields of AirCoolerState under the same JSON names, without power, timer, mute or warnings.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

data class AirCoolerScheduleState(
        @JsonProperty("mode") var mode: AirCoolerMode = AirCoolerMode.Manual,
        @JsonProperty("fan_speed") var fanSpeed: AirCoolerFanSpeed = AirCoolerFanSpeed.Low,
        @JsonProperty("oscillate") var isOscillating: Boolean = false,
        @JsonProperty("cool") var isCooling: Boolean = false
) : ScheduleStateModel
