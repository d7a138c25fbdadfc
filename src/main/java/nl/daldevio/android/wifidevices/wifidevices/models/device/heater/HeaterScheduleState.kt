/*
 * Holds what a schedule entry applies to a heater, a target temperature and a mode, with defaults
 * of 20 and Low.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.heater

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

data class HeaterScheduleState(
    @JsonProperty("target_temperature") var targetTemperature : Int = 20,
    @JsonProperty("mode") var mode : HeaterMode = HeaterMode.Low,
): ScheduleStateModel
