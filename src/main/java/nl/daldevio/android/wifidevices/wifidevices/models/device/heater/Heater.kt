/*
 * Models a heater device that pairs an identifier with a mutable HeaterState. It declares timer,
 * schedule and lock features, and ties its schedule entries to HeaterScheduleState.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.heater

import kotlin.reflect.KClass

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.LockableDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.TimerDevice

class Heater : AbstractWiFiDevice<HeaterState>, TimerDevice, ScheduleDevice<HeaterScheduleState>, LockableDevice {
    override val identifier: String
    override var state: HeaterState

    constructor(identifier: String, state: HeaterState) : super(identifier, WiFiDeviceType.Heater) {
        this.identifier = identifier
        this.state = state
    }

    override val features: Set<WiFiDeviceFeature>
        get() = setOf(WiFiDeviceFeature.Timer, WiFiDeviceFeature.Schedule, WiFiDeviceFeature.Lockable)

    /**
     * Timer values move in steps of 60 up to 1440, so a timer holds at most 24 steps counted from
     * zero.
     */
    override val timerStepInterval: Int
        get() = 60

    override val maxTimerValue: Int
        get() = 1440

    override val scheduleState: KClass<HeaterScheduleState>
        get() = HeaterScheduleState::class

    /**
     * Returns true only when power is on now but was off in the snapshot, meaning the change
     * switches the heater on. Turning it off or leaving power as it was gives false.
     */
    override fun changesShouldTriggerSafetyWarning(): Boolean {
        return state.powerOn && !(snapshot as Heater).state.powerOn
    }
}
