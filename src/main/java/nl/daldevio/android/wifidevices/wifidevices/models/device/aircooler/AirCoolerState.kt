/*
 * Holds an air cooler's full state, mapped field by field to JSON, and exposes power and timer
 * through the WithPowerOn and WithTimer interfaces. The defaults give a device that is off, with
 * timer 0, Manual mode, Low fan, all flags false and no warnings.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithTimer

data class AirCoolerState(
        @JsonProperty("power_on") override var powerOn: Boolean = false,
        @JsonProperty("timer") override var timer: Int = 0,
        @JsonProperty("mode") var mode: AirCoolerMode = AirCoolerMode.Manual,
        @JsonProperty("fan_speed") var fanSpeed: AirCoolerFanSpeed = AirCoolerFanSpeed.Low,
        @JsonProperty("oscillate") var isOscillating: Boolean = false,
        @JsonProperty("cool") var isCooling: Boolean = false,
        @JsonProperty("mute") var isMuted: Boolean = false,
        @JsonProperty("warning") var warnings: List<AirCoolerWarning> = emptyList()
) : WiFiDeviceState, WithPowerOn, WithTimer {

    /**
     * The data-class copy() makes a new object with the same field values; the warnings list
     * instance is shared between the two, not duplicated.
     */
    override fun clone(): WiFiDeviceState {
        return copy()
    }
}
