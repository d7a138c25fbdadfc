/*
 * Models a dehumidifier as a Wi-Fi device whose mutable state is a DehumidifierState, and declares
 * timer, schedule and lock support through its feature set and its TimerDevice and LockableDevice
 * properties.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.dehumidifier

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.LockableDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.TimerDevice

class Dehumidifier(
    override val identifier: String,
    override var state: DehumidifierState
) : AbstractWiFiDevice<DehumidifierState>(identifier, WiFiDeviceType.Dehumidifier),
    TimerDevice, LockableDevice {

    override val powerOnForTimer: Boolean
        get() = false

    override val features = setOf(WiFiDeviceFeature.Timer, WiFiDeviceFeature.Schedule, WiFiDeviceFeature.Lockable)

    /**
     * Timer values advance in steps of 60 up to 1440, which gives 24 steps from zero.
     */
    override val timerStepInterval: Int
        get() = 60
    override val maxTimerValue: Int
        get() = 1440
}
