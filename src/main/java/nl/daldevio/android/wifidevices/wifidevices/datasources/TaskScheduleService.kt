/*
 * Declares the Retrofit calls that list, create, replace and delete one device's schedule tasks;
 * Retrofit builds the implementation, and each call suspends until its HTTP response arrives.
 */
package nl.daldevio.android.wifidevices.wifidevices.datasources

import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTaskDataModel
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface TaskScheduleService {
    /**
     * The device identifier is marked encoded, so Retrofit inserts it without percent-encoding,
     * while the task identifier below is encoded normally.
     */
    @GET("{device_identifier}/schedule/")
    suspend fun getTasks(
        @Path("device_identifier", encoded = true) deviceIdentifier: String
    ): List<ScheduleTaskDataModel>

    @POST("{device_identifier}/schedule/")
    suspend fun createTask(
        @Path("device_identifier", encoded = true) deviceIdentifier: String,
        @Body task: ScheduleTaskDataModel
    ): ScheduleTaskDataModel

    @PUT("{device_identifier}/schedule/{task_identifier}")
    suspend fun updateTask(
        @Path("device_identifier", encoded = true) deviceIdentifier: String,
        @Path("task_identifier") identifier: String,
        @Body task: ScheduleTaskDataModel
    ): ScheduleTaskDataModel

    /**
     * Returning Response<Unit> lets callers check the status code rather than getting an exception
     * on a non-2xx reply.
     */
    @DELETE("{device_identifier}/schedule/{task_identifier}")
    suspend fun deleteTask(
        @Path("device_identifier", encoded = true) deviceIdentifier: String,
        @Path("task_identifier") identifier: String
    ): Response<Unit>
}
