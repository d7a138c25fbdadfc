package nl.daldevio.android.wifidevices

import kotlinx.coroutines.runBlocking
import nl.daldevio.android.shared.date.Weekday
import nl.daldevio.android.wifidevices.StandInApp.Companion.addDevice
import nl.daldevio.android.wifidevices.StandInApp.Companion.waitFor
import nl.daldevio.android.wifidevices.websockets.WebSocketService
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import nl.daldevio.android.wifidevices.wifidevices.datasources.ScheduleTaskDataSource
import nl.daldevio.android.wifidevices.wifidevices.datasources.WiFiDeviceDataSource
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import nl.daldevio.android.wifidevices.wifidevices.models.base.newInstance
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.Heater
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterMode
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterScheduleState
import nl.daldevio.android.wifidevices.wifidevices.models.schedule.ScheduleTaskEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An example caller of the wifidevices library's data sources (README): `mvn -q test -Dtest=WiFiDevicesExample`.
 * Against the stand-in it lists the account's devices with their state over the library's websocket
 * (WiFiDeviceDataSource), sends one change, then creates a task on the schedule service and reads it back
 * (ScheduleTaskDataSource), printing each step. Not one of the tests: its name does not end in Test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class WiFiDevicesExample {
    @Test
    fun run() = runBlocking {
        val standIn = StandInApp.startStandIn()
        // The version and state given here are what the listing below prints. The state becomes
        // the device's "state" field.
        standIn.addDevice("heater/1", "heater", "2.20", state = mapOf("power_on" to false, "mode" to "low", "target_temperature" to 20))
        standIn.addDevice("aircooler/1", "aircooler", "1.3", state = mapOf("power_on" to true, "fan_speed" to "high", "cool" to true))

        // The account's devices, as the app knows them from its device list, handed to the data source and subscribed.
        WiFiDeviceDataSource.initialMapFrom(listOf(WiFiDeviceType.Heater.newInstance("heater/1"), WiFiDeviceType.AirCooler.newInstance("aircooler/1")))
        val service = Robolectric.buildService(WebSocketService::class.java).create().bind()
        // Subscribe only once the service reports Authenticated.
        waitFor { service.get().state == WSConnectionState.Authenticated }
        WiFiDeviceDataSource.subscribeAll()
        waitFor { WiFiDeviceDataSource.devices().all { it.name != null } }
        WiFiDeviceDataSource.devices().forEach { println("device ${it.identifier} \"${it.name}\" online=${it.isOnline}: ${it.state}") }

        val heater = WiFiDeviceDataSource.device("heater/1") as Heater
        heater.state.powerOn = true
        heater.state.targetTemperature = 23
        // Result wraps the callback's error. This tells a null error (success) apart from no
        // callback yet.
        var sent: Result<Throwable?>? = null
        heater.sendPatch { sent = Result.success(it) }
        waitFor { sent != null }
        println("change sent (error: ${sent!!.getOrNull()}); the stand-in holds ${standIn.state.devices.getValue("heater/1").path("state")}")

        heater.saveTask(heater.scheduledTask().apply {
            name = "Morning"
            on = ScheduleTaskEvent(time = "07:00")
            off = ScheduleTaskEvent(time = "09:00")
            days = listOf(Weekday.Monday, Weekday.Friday)
            state = HeaterScheduleState(22, HeaterMode.High)
        })
        ScheduleTaskDataSource.refresh()
        ScheduleTaskDataSource.getTasks(heater).forEach {
            println("task ${it.id} \"${it.name}\" ${it.on.time}-${it.off.time} on ${it.days}: ${it.state}")
        }

        // Destroy the service and reset the data source, so no devices or connection outlive this
        // run in the JVM.
        service.destroy()
        WiFiDeviceDataSource.reset()
        standIn.shutdown()
    }
}
