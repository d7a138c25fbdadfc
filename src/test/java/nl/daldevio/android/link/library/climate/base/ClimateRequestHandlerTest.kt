/*
 * Exercises ClimateRequestHandler's calls to one device. A fan is seeded in StandInServer, and its
 * device-list entry supplies identifier, type and endpoint. A GatewayConnection built from those
 * and the test account's hashed password goes into every call. The test walks a schedule task
 * through create, edit, list and delete, then reads and sets the timezone and reads the firmware
 * version. call() makes each listener-style request blocking by running the main looper until the
 * success listener fires.
 */
package nl.daldevio.android.link.library.climate.base

import com.android.volley.Response
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.link.library.climate.device.enums.FanMode
import nl.daldevio.android.link.library.climate.device.state.FanState
import nl.daldevio.android.link.library.climate.schedule.model.ClimateDayEnum
import nl.daldevio.android.link.library.climate.schedule.model.EventEnum
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskEvent
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel
import nl.daldevio.android.standin.sha256Hex
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A device's own API, reached at the endpoint that the device list gives, with the connection that the schedule
 * and device settings pages build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class ClimateRequestHandlerTest {

    /** Runs one call and gives what its listener got; an error fails the test. */
    private fun <T> call(request: (Response.Listener<T>, Response.ErrorListener) -> Unit): T {
        // Unit marks that nothing has arrived yet, so a listener that delivers null still ends the
        // wait.
        var result: Any? = Unit
        // The error listener throws, so a failed request fails the test from inside the looper run
        // of awaitUntil.
        request({ result = it }, { throw AssertionError(it) })
        awaitUntil { result != Unit }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Test
    fun schedulesTimezoneAndFirmwareOfADevice() {
        val server = startClimateCloud()
        server.addClimateDevice("climate/fan1", "fan", mapOf("powerOn" to false))
        // single() requires that the list holds exactly this one device.
        val fan = requestDevices().climateDevices.single() as ClimateDevice<*>
        val connection = GatewayConnection(EMAIL, sha256Hex(PASSWORD), fan.identifier, fan.endpoint, null)

        // A task with a fixed-time start, a sunrise-relative end and two weekdays, each checked
        // after the round trip.
        val task = ScheduleTaskModel<FanState>().apply {
            name = "Mornings"
            on = ScheduleTaskEvent().apply { event = EventEnum.time; time = LocalTime(7, 30) }
            off = ScheduleTaskEvent().apply { event = EventEnum.sunrise; offset = -15 }
            days = listOf(ClimateDayEnum.Monday, ClimateDayEnum.Friday)
            state = FanState().apply { mode = FanMode.Natural; setPowerOn(true) }
        }
        // The server's copy is the one edited and later deleted, so those calls carry the id it
        // returned.
        val created = call<ScheduleTaskModel<*>> { ok, fail -> ClimateRequestHandler.createScheduleTask(fan.type, connection, task, ok, fail) }
        created.name = "Early mornings"
        call<ScheduleTaskModel<*>> { ok, fail -> ClimateRequestHandler.editScheduleTask(fan.type, connection, created, ok, fail) }

        val listed = call<Array<ScheduleTaskModel<*>>> { ok, fail ->
            ClimateRequestHandler.getScheduleTasksAllDevices(fan.identifier, fan.type, connection, ok, fail) }.single()
        // The listed task equals the renamed copy, so the edit reached the server.
        assertEquals(created, listed)
        assertEquals("Early mornings", listed.name)
        assertEquals(LocalTime(7, 30), listed.on.time)
        assertEquals(-15, listed.off.offset)
        assertEquals(listOf(ClimateDayEnum.Monday, ClimateDayEnum.Friday), listed.days)
        assertEquals(FanMode.Natural, (listed.state as FanState).mode)

        call<Any> { ok, fail -> ClimateRequestHandler.deleteScheduleTask(fan.type, connection, listed.id, ok, fail) }
        // The server's schedule array for the fan is empty after the delete.
        assertEquals(0, server.state.devices["climate/fan1"]!!["schedules"].size())

        assertEquals("UTC", call { ok, fail -> ClimateRequestHandler.getTimezoneSettings(fan.type, connection, ok, fail) }.timezone)
        // Setting takes a DateTimeZone and returns its own settings object; the read that follows
        // shows the change stored.
        val zone = call { ok, fail -> ClimateRequestHandler.setTimezoneSettings(fan.type, connection, DateTimeZone.forID("Europe/Amsterdam"), ok, fail) }
        assertEquals("Europe/Amsterdam", zone.timeZone.id)
        assertEquals("Europe/Amsterdam", call { ok, fail -> ClimateRequestHandler.getTimezoneSettings(fan.type, connection, ok, fail) }.timezone)

        assertEquals("2.15", call { ok, fail -> ClimateRequestHandler.getFirmwareVersion(fan.type, connection, ok, fail) }.version)
        server.shutdown()
    }
}
