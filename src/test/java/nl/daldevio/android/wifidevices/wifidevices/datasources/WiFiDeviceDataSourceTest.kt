package nl.daldevio.android.wifidevices.wifidevices.datasources

import nl.daldevio.android.shared.broadcast.registerReceiver
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.StandInApp.Companion.addDevice
import nl.daldevio.android.wifidevices.StandInApp.Companion.waitFor
import nl.daldevio.android.wifidevices.websockets.WSNotification
import nl.daldevio.android.wifidevices.websockets.WebSocketService
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import nl.daldevio.android.wifidevices.websockets.helpers.WSBroadcast
import nl.daldevio.android.wifidevices.websockets.models.WSResponse
import nl.daldevio.android.wifidevices.wifidevices.models.base.AbstractWiFiDevice
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.Heater
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class WiFiDeviceDataSourceTest {
    /**
     * Created anew for each test in connect, and shut down in disconnect.
     */
    private lateinit var standIn: StandInServer
    private lateinit var service: ServiceController<WebSocketService>

    @Before
    fun connect() {
        standIn = StandInApp.startStandIn()
        standIn.addDevice("heater/1", "heater", state = mapOf("power_on" to false, "target_temperature" to 21))
        WiFiDeviceDataSource.initialMapFrom(listOf(Heater("heater/1", HeaterState())))
        service = Robolectric.buildService(WebSocketService::class.java).create().bind()
        // waitFor runs the main looper until the connection is authenticated, and fails after 15
        // seconds.
        waitFor { service.get().state == WSConnectionState.Authenticated }
    }

    @After
    fun disconnect() {
        service.destroy()
        // Clears the data source's devices after the service is destroyed, since the data source
        // outlives this test instance.
        WiFiDeviceDataSource.reset()
        standIn.shutdown()
    }

    /**
     * Reads the heater from the data source on each call instead of holding one reference.
     */
    private fun heater() = WiFiDeviceDataSource.device("heater/1") as Heater

    @Test
    fun subscribedDeviceGetsItsStateAndAChangeComesBackApplied() {
        var updates = 0
        // Counts every updated broadcast, so the assertion below can check that exactly one
        // arrives for the subscription's state.
        AppContext.broadcastManager.registerReceiver(AbstractWiFiDevice.updated) { updates++ }

        WiFiDeviceDataSource.subscribeAll()
        waitFor { heater().state.targetTemperature == 21 }
        assertEquals(1, updates)
        assertEquals("My heater", heater().name)

        val heater = heater()
        // Only powerOn is changed locally before the patch is sent.
        heater.state.powerOn = true
        var sent: Result<Throwable?>? = null
        heater.sendPatch { sent = Result.success(it) }
        waitFor { sent != null && heater().state.powerOn }

        // A null error in the callback means the send succeeded.
        assertNull(sent!!.getOrThrow())
        assertEquals(true, standIn.state.devices.getValue("heater/1").path("state").path("power_on").asBoolean())
        assertEquals(21, heater().state.targetTemperature)
    }

    @Test
    fun unknownDeviceFailsToSubscribe() {
        var failed: WSResponse? = null
        AppContext.broadcastManager.registerReceiver(WSNotification.subscriptionFailed) {
            with(WSBroadcast) { failed = it.getResponse() }
        }

        service.get().subscribe("heater/unknown")
        waitFor { failed != null }

        assertEquals(404, failed!!.status)
        // A failed subscription must not be recorded as subscribed.
        assertFalse(service.get().isSubscribed("heater/unknown"))
    }
}
