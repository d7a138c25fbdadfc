/*
 * Tests ScheduleTaskDataSource and the device task methods against server state that the test
 * reads and writes directly. The main test seeds a heater with one schedule in the server's device
 * JSON and loads the device into WiFiDeviceDataSource. It then refreshes, creates, edits and
 * deletes tasks through the heater, checking both the server's stored "schedules" array and
 * getTasks after each step. The other test checks that task objects built with the same fields are
 * equal.
 */
package nl.daldevio.android.wifidevices.wifidevices.datasources

import kotlinx.coroutines.runBlocking
import nl.daldevio.android.shared.date.Weekday
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.StandInApp.Companion.addDevice
import nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler.AirCooler
import nl.daldevio.android.wifidevices.wifidevices.models.device.aircooler.AirCoolerState
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.Heater
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterMode
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterScheduleState
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterState
import nl.daldevio.android.wifidevices.wifidevices.models.device.socket.Socket
import nl.daldevio.android.wifidevices.wifidevices.models.device.socket.SocketState
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTaskEvent
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTaskEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class ScheduleTaskDataSourceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * shuts down.
     */
    private val standIn = StandInApp.startStandIn()

    @After
    fun stop() {
        // WiFiDeviceDataSource is shared across tests, so it is reset to keep this test's devices
        // out of the next one.
        WiFiDeviceDataSource.reset()
        standIn.shutdown()
    }

    @Test
    fun tasksAreListedCreatedEditedAndDeleted() = runBlocking {
        standIn.addDevice("heater/1", "heater")
        // Days are numbered from Sunday as 0, so [1,2] reads back as Monday and Tuesday, and
        // "high" reads back as HeaterMode.High.
        standIn.state.devices.getValue("heater/1").withArray("schedules").add(StandInServer.mapper.readTree(
            """{"id":"t1","name":"Morning","on":{"event":"time","time":"07:00"},"off":{"event":"time","time":"09:00"},
               "days":[1,2],"state":{"target_temperature":22,"mode":"high"}}"""))
        WiFiDeviceDataSource.initialMapFrom(listOf(Heater("heater/1", HeaterState())))
        val heater = WiFiDeviceDataSource.device("heater/1") as Heater

        // refresh must run before getTasks, or the seeded task is not yet loaded.
        ScheduleTaskDataSource.refresh()
        val morning = ScheduleTaskDataSource.getTasks(heater).single()
        assertEquals("Morning", morning.name)
        assertEquals(listOf(Weekday.Monday, Weekday.Tuesday), morning.days)
        assertEquals(HeaterScheduleState(22, HeaterMode.High), morning.state)

        val evening = heater.saveTask(heater.scheduledTask().apply {
            name = "Evening"
            // A sunset event with an offset of -15 and no fixed time; it is stored as event
            // "sunset".
            on = ScheduleTaskEvent(ScheduleTaskEventType.Sunset, null, -15)
            days = listOf(Weekday.Sunday)
        })
        // stored is read only once and checked again after later edits, so these checks need the
        // server to change this same array in place.
        val stored = standIn.state.devices.getValue("heater/1").path("schedules")
        // 2 = the seeded task plus the new one, which is appended at index 1 and stores Sunday as
        // 0.
        assertEquals(2, stored.size())
        assertEquals("sunset", stored[1].path("on").path("event").asText())
        assertEquals(0, stored[1].path("days")[0].asInt())

        evening.name = "Late evening"
        // Saving a task that already has an id replaces it: the name changes at index 1 and the
        // count stays 2.
        heater.saveTask(evening)
        assertEquals("Late evening", stored[1].path("name").asText())
        assertEquals(2, ScheduleTaskDataSource.getTasks(heater).size)

        // Deleting t1 leaves only the id that saveTask returned for evening.
        heater.deleteTask(heater.getScheduledTask("t1"))
        assertEquals(listOf(evening.id), stored.map { it.path("id").asText() })
        assertEquals(listOf("Late evening"), ScheduleTaskDataSource.getTasks(heater).map { it.name })
        // The last request must carry the bearer token StandInApp.TOKEN.
        assertEquals("Bearer ${StandInApp.TOKEN}", standIn.requests.last().getHeader("Authorization"))
    }

    @Test
    fun tasksWithTheSameFieldsAreEqual() {
        val socket = Socket("socket/1", SocketState())
        // Two separate calls build distinct objects, so this passes only because equality compares
        // fields.
        assertEquals(socket.scheduledTask(), socket.scheduledTask())
        val airCooler = AirCooler("aircooler/1", AirCoolerState())
        assertEquals(airCooler.scheduledTask().hashCode(), airCooler.scheduledTask().hashCode())
    }
}
