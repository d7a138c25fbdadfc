package nl.daldevio.android.wifidevices.wifidevices.models.device.socket

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

/**
 * Has no properties and no constructor arguments, which ScheduleTask needs because it builds the
 * default state with createInstance.
 */
class SocketScheduleState: ScheduleStateModel {
    // Without properties, every instance is equal, so tasks with the same fields compare equal.
    override fun equals(other: Any?) = other is SocketScheduleState
    override fun hashCode() = javaClass.hashCode()
}
