/*
 * Marker type for the typed state that each schedule task carries.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

interface ScheduleStateModel {}
