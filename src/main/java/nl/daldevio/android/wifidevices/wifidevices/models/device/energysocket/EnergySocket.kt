/*
 * A smart socket modelled as a Wi-Fi device that also takes schedules. It passes its identifier
 * and EnergySocketState to AbstractWiFiDevice and declares Schedule as its one feature.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice

class EnergySocket(
    override val identifier: String,
    override var state: EnergySocketState
) : AbstractWiFiDevice<EnergySocketState>(identifier, type = WiFiDeviceType.EnergySocket), ScheduleDevice<EnergySocketScheduleState> {

    override val features = setOf(
        WiFiDeviceFeature.Schedule,
    )

    /**
     * Gives the schedule state as a KClass, not as an instance.
     */
    override val scheduleState = EnergySocketScheduleState::class
}
