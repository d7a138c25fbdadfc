package nl.daldevio.android.wifidevices.wifidevices.models.device.energysocket

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel

/**
 * Marker type with no members; it exists so EnergySocket can name its schedule state class.
 */
class EnergySocketScheduleState : ScheduleStateModel
