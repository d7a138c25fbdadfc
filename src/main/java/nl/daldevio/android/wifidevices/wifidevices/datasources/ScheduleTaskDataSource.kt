/*
 * Keeps an in-memory cache of schedule tasks for the schedule-capable, non-development WiFi
 * devices, filled from a remote schedule service through Retrofit. refresh rebuilds the whole
 * cache device by device, while saveTask and deleteTask call the service first and only then patch
 * the cache, so a failed request leaves the cache unchanged. Every change sends local broadcasts:
 * a per-task action carrying the task id under EXTRA_TASK_ID, followed by tasksUpdated. Tasks get
 * their deviceId here, and deleting a task later depends on it.
 */
package nl.daldevio.android.wifidevices.wifidevices.datasources

import androidx.core.os.bundleOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import nl.daldevio.android.networking.client.HttpClient
import nl.daldevio.android.networking.client.RetrofitClient
import nl.daldevio.android.shared.broadcast.sendLocalBroadcast
import nl.daldevio.android.wifidevices.json.WiFiDeviceObjectMapper
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleStateModel
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTask
import nl.daldevio.android.wifidevices.wifidevices.protocols.ScheduleDevice
import okhttp3.HttpUrl.Companion.toHttpUrl
import retrofit2.HttpException

object ScheduleTaskDataSource {

    const val intentPrefix = "wifi-devices.schedule-data-source"

    const val taskAdded = "$intentPrefix.TASK_ADDED"
    const val taskUpdated = "$intentPrefix.TASK_UPDATED"
    const val taskRemoved = "$intentPrefix.TASK_REMOVED"
    const val tasksUpdated = "$intentPrefix.TASKS_UPDATED"

    const val EXTRA_TASK_ID = "task"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val mutableTasks = mutableListOf<ScheduleTask<*>>()
    /**
     * Returns the same list object as the cache, not a copy, so callers see later refreshes and
     * edits.
     */
    val tasks: List<ScheduleTask<*>> get() = mutableTasks

    var isInitialized = false
        private set

    private var refreshJob: Job? = null
    var isRefreshing = false
        private set

    internal val api: TaskScheduleService by lazy {
        val baseUrl = "https://schedule-service.example/".toHttpUrl()
        RetrofitClient.buildRetrofit(
            baseUrl,
            HttpClient.clientForBaseUrl(baseUrl),
            WiFiDeviceObjectMapper
        ).create(TaskScheduleService::class.java)
    }

    val count get() = mutableTasks.size

    suspend fun refresh() {
        // A second caller returns at once instead of waiting for the running refresh.
        if (isRefreshing) return

        isRefreshing = true

        try {
            // Results are gathered locally first, so if any device request throws, the old cache
            // and isInitialized stay as they were.
            val tasks = mutableListOf<ScheduleTask<*>>()

            WiFiDeviceDataSource
                .devices()
                .filter { !it.isDevelopmentDevice }
                .filterIsInstance<ScheduleDevice<*>>()
                .forEach { device ->
                    doGetTasks(device).forEach { task ->
                        task.deviceId = device.identifier
                        tasks += task
                    }
                }

            synchronized(mutableTasks) {
                mutableTasks.clear()
                mutableTasks.addAll(tasks)
            }

            isInitialized = true

            sendLocalBroadcast(tasksUpdated)
        } finally {
            // Cleared even when a request fails, so a later refresh can run again.
            isRefreshing = false
        }
    }

    /**
     * Sends no broadcast, so listeners are not told the cache was emptied.
     */
    fun reset() {
        isInitialized = false
        mutableTasks.clear()
    }

    fun getTask(id: String) = mutableTasks.firstOrNull { it.id == id }

    fun getTasks(device: ScheduleDevice<*>) = getTasks(device.identifier)

    fun getTasks(identifier: String): List<ScheduleTask<*>> = mutableTasks.filter { it.deviceId == identifier }

    suspend fun saveTask(
        device: ScheduleDevice<*>,
        task: ScheduleTask<*>
    ): ScheduleTask<out ScheduleStateModel> {
        val updatedTask = doSaveTask(device, task)

        updatedTask.deviceId = device.identifier

        // For an update this drops the stale entry, and the fresh one goes to the end of the list.
        // A new task matches nothing.
        mutableTasks.removeAll { it.id == updatedTask.id }
        mutableTasks.add(updatedTask)

        // The incoming task decides the action: a null id means the service just created it.
        sendLocalBroadcast(
            if (task.id == null) taskAdded else taskUpdated,
            bundleOf(EXTRA_TASK_ID to updatedTask.id)
        )

        sendLocalBroadcast(tasksUpdated)

        return updatedTask
    }

    suspend fun deleteTask(task: ScheduleTask<*>) {
        doDeleteTask(task)

        mutableTasks.removeAll { it.id == task.id }

        sendLocalBroadcast(
            taskRemoved,
            bundleOf(EXTRA_TASK_ID to task.id)
        )

        sendLocalBroadcast(tasksUpdated)
    }

    /**
     * Each model from the service is turned into the device's own task type by scheduledTask.
     */
    internal suspend fun doGetTasks(device: ScheduleDevice<*>) =
        api
            .getTasks(device.identifier)
            .map { device.scheduledTask(it) }

    internal suspend fun doSaveTask(
        device: ScheduleDevice<*>,
        task: ScheduleTask<*>
    ) =
        with(task) {
            // A task without an id has not been stored yet and is created instead of updated
            if (id == null) {
                api
                    .createTask(device.identifier, toModel())
                    .let { device.scheduledTask(it) }
            } else {
                api
                    .updateTask(device.identifier, id!!, toModel())
                    .let { device.scheduledTask(it) }
            }
        }

    internal suspend fun doDeleteTask(task: ScheduleTask<*>) {
        api
            .deleteTask(
                task.deviceId!!,
                task.id!!
            )
            .also {
                // Turning a failed response into an exception stops deleteTask before it removes
                // the task from the cache.
                if (!it.isSuccessful) throw HttpException(it)
            }
    }
}
