/*
 * Holds a dehumidifier's state, mapped to and from snake_case JSON keys, with a Kotlin default for
 * every field. Power, lock and timer fulfil the shared state protocols. Temperature, humidity,
 * defrosting and faults are read-only readings. Target humidity, mode, fan speed and swing are
 * settings that can change.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier

import com.fasterxml.jackson.annotation.JsonProperty

import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceState
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithLock
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithPowerOn
import nl.daldevio.android.wifidevices.wifidevices.protocols.state.WithTimer

data class DehumidifierState(
    @JsonProperty("power_on")
    override var powerOn: Boolean = false,
    @JsonProperty("lock")
    override var isLocked: Boolean = false,
    @JsonProperty("timer")
    override var timer: Int = 0,

    @JsonProperty("current_temperature")
    val currentTemperature: Int = 0,
    @JsonProperty("current_humidity")
    val currentHumidity: Int = 0,
    @JsonProperty("target_humidity")
    var targetHumidity: Int = 0,

    @JsonProperty("mode")
    var mode: DehumidifierMode = DehumidifierMode.Automatic,
    @JsonProperty("fan_speed")
    var fanSpeed: DehumidifierFanSpeed = DehumidifierFanSpeed.Low,
    @JsonProperty("swing")
    var isSwinging: Boolean = false,

    @JsonProperty("defrosting")
    val isDefrosting: Boolean = false,
    @JsonProperty("fault")
    val faults: List<DehumidifierFault> = emptyList()
) : WiFiDeviceState, WithPowerOn, WithTimer, WithLock {

    /**
     * The data class copy() is shallow, so the clone shares the same faults list object.
     */
    override fun clone(): WiFiDeviceState = copy()
}
