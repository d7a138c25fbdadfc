package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

/**
 * Marker type with no properties; it exists so EnergySocket can name its schedule state class.
 */
class EnergySocketScheduleState : ScheduleStateModel {
    // Without properties, every instance is equal, so tasks with the same fields compare equal.
    override fun equals(other: Any?) = other is EnergySocketScheduleState
    override fun hashCode() = javaClass.hashCode()
}
