/*
 * Gives schedule-capable devices default task handling: scheduledTask creates a task bound to this
 * device and its state class, optionally filled from a stored model, while the suspend methods
 * pass storage to ScheduleTaskDataSource and cast results back to this device's task type.
 */
package nl.daldevio.android.wifidevices.wifidevices.protocols

import kotlin.reflect.KClass

import nl.daldevio.android.wifidevices.wifidevices.datasources.ScheduleTaskDataSource
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceInterface
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTask
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTaskDataModel

interface ScheduleDevice<T: ScheduleStateModel>: WiFiDeviceInterface {

    fun scheduledTask(task: ScheduleTaskDataModel? = null): ScheduleTask<T> {
        return object : ScheduleTask<T>(scheduleState, this) {

        }.apply {
            this.deviceId = this@ScheduleDevice.identifier
            if (task != null) {
                fromModel(task)
            }
        }
    }

    val scheduleState: KClass<T>
    /**
     * Tasks come back star-projected; saveTask and getScheduledTask cast to ScheduleTask<T>, where
     * T is erased at runtime.
     */
    suspend fun getScheduledTasks(): List<ScheduleTask<*>> = ScheduleTaskDataSource.getTasks(this)
    suspend fun saveTask(task: ScheduleTask<T>): ScheduleTask<T> = ScheduleTaskDataSource.saveTask(this, task) as ScheduleTask<T>
    suspend fun deleteTask(task: ScheduleTask<T>) = ScheduleTaskDataSource.deleteTask(task)
    suspend fun getScheduledTask(id: String) = ScheduleTaskDataSource.getTask(id) as ScheduleTask<T>
}
