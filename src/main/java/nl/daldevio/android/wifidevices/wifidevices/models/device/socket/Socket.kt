/*
 * Models a WiFi socket device that holds a mutable SocketState and advertises only the Schedule
 * feature. Its schedule tasks use SocketScheduleState as their state class.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.socket

import kotlin.reflect.KClass

import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceFeature
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice

class Socket(identifier: String, state: SocketState)
    : AbstractWiFiDevice<SocketState>(identifier, WiFiDeviceType.Socket), ScheduleDevice<SocketScheduleState> {

    /**
     * Overrides the base property with the same identifier that is passed to the superclass
     * constructor.
     */
    override val identifier: String = identifier

    override var state: SocketState = state

    override val features: Set<WiFiDeviceFeature> = setOf(WiFiDeviceFeature.Schedule)

    /**
     * ScheduleTask builds its initial state with createInstance, so a class used this way needs a
     * no-argument constructor.
     */
    override val scheduleState: KClass<SocketScheduleState> = SocketScheduleState::class
}
