/*
 * Models a Wi-Fi air cooler by binding an identifier and a mutable AirCoolerState to the AirCooler
 * device type. It also declares timer and schedule support, with AirCoolerScheduleState as the
 * shape of scheduled settings.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice
import nl.daldevio.android.wifidevices.wifidevices.protocols.TimerDevice

class AirCooler(
        override val identifier: String,
        override var state: AirCoolerState
) : AbstractWiFiDevice<AirCoolerState>(identifier, WiFiDeviceType.AirCooler),
    TimerDevice,
    ScheduleDevice<AirCoolerScheduleState> {

    override val features =
            setOf(
                    WiFiDeviceFeature.Timer,
                    WiFiDeviceFeature.Schedule
            )

    override val timerStepInterval = 60
    /**
     * 1440 is 24 steps of the 60 interval above, so the timer range holds exactly 24 steps.
     */
    override val maxTimerValue = 1440
    override val scheduleState = AirCoolerScheduleState::class
}
