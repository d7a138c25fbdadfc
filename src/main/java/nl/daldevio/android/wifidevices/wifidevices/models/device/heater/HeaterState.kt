/*
 * Holds a heater's reported state, mapped by Jackson from snake_case JSON keys. Power, lock and
 * timer are exposed through WithPowerOn, WithLock and WithTimer.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.heater

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLock
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithTimer

data class HeaterState(
    @JsonProperty("power_on") override var powerOn: Boolean = false,
    @JsonProperty("lock") override var isLocked: Boolean = false,
    @JsonProperty("timer") override var timer: Int = 0,
    @JsonProperty("mode") var mode: HeaterMode = HeaterMode.Low,
    @JsonProperty("target_temperature") var targetTemperature: Int = 0,
    @JsonProperty("current_temperature") var currentTemperature: Int = 0,
): WiFiDeviceState,
    WithPowerOn,
    WithTimer,
    WithLock {

    /**
     * The copy is shallow, but every field is a Boolean, Int or enum, so changing a field on the
     * clone never changes the original.
     */
    override fun clone(): WiFiDeviceState = copy()
}
