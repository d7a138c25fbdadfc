/*
 * Drives the live device channel end to end under Robolectric: each test seeds StandInServer with
 * climate devices, loads the device list into the receiver data source, selects one device, binds
 * a WebSocketService and subscribes every device. A local receiver registered in setUp records
 * each state, patch and subscribe-failure broadcast. Each recorded copy carries a JSON snapshot of
 * the selected device's state at the moment it arrived. Tests wait on that list and on the
 * service's connection state through awaitUntil, which runs the main looper until a condition
 * holds. tearDown disconnects the service only when a test bound one, then shuts the server down.
 */
package nl.daldevio.android.climate.websocket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.receiverDataSource
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.websocket.message.WebSocketResponse
import nl.daldevio.android.climate.websocket.message.device.DevicePatchMessage
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.climate.device.enums.FanMode
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed
import nl.daldevio.android.link.library.climate.device.types.Fan
import nl.daldevio.android.link.library.climate.device.types.Heater
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.wifidevices.websockets.enums.WSConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The live channel as MainActivity and the control pages use it: the device list fills the data source, the bound
 * WebSocketService subscribes all devices, and App's WebSocketBroadcastReceiver turns what the stand-in pushes into
 * the data source's state and the app's broadcasts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class ClimateWebSocketTest {
    private lateinit var server: StandInServer
    /**
     * lateinit because each test binds the service itself rather than setUp doing it.
     */
    private lateinit var service: WebSocketService
    /**
     * Grows for the whole test and is never cleared, so a lookup for an action returns the newest
     * one received.
     */
    private val broadcasts = mutableListOf<Intent>()
    /**
     * A getter, so each use calls receiverDataSource() again instead of keeping one instance.
     */
    private val dataSource get() = receiverDataSource()

    @Before
    fun setUp() {
        server = startClimateCloud()
        val filter = IntentFilter()
        listOf(WebSocketBroadcastReceiver.ACTION_STATE_RECEIVED, WebSocketBroadcastReceiver.ACTION_PATCH_STATE_CHANGED,
            WebSocketService.ACTION_SUBSCRIBE_FAILED).forEach(filter::addAction)
        // Registered on LocalBroadcastManager, so only broadcasts sent through it with one of the
        // three filtered actions are recorded.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // What the data source holds when the broadcast comes, as a page reads it then.
                val device = dataSource.getDevice(App.getInstance().selectedDeviceIdentifier)
                // Copies the intent and adds the state as a JSON string taken now, so later
                // changes to the device do not alter the record; the extra is null when no device
                // is selected or it has no state.
                broadcasts += Intent(intent).putExtra("state", device?.state?.let { LibObjectMapper.getInstance().writeValueAsString(it) })
            }
        }, filter)
    }

    @After
    fun tearDown() {
        if (::service.isInitialized) service.disconnect()
        server.shutdown()
    }

    /** Loads the device list, selects [selected], binds the service and subscribes every device, as MainActivity does. */
    private fun connect(selected: String) {
        // Selection reads from the data source, so it follows initialize; subscribing needs the
        // bound service, so it comes last.
        dataSource.initialize(requestDevices().climateDevices)
        App.getInstance().setLastSelectedDevice(dataSource.getDevice(selected))
        service = Robolectric.buildService(WebSocketService::class.java).create().bind().get()
        dataSource.subscribeToAll(service)
    }

    /**
     * Null until an intent with that action arrives; awaiting non-null therefore waits for the
     * first one.
     */
    private fun broadcast(action: String) = broadcasts.lastOrNull { it.action == action }

    @Test
    fun theStateThatTheStandInPushesReachesTheDataSourceAndTheStateBroadcast() {
        server.addClimateDevice("climate/fan1", "fan", mapOf("powerOn" to true, "mode" to "Natural", "speed" to "High",
            "oscillation" to true, "timer" to 30))
        connect("climate/fan1")

        // The state broadcast is the first sign that the subscription delivered the fan's state.
        awaitUntil { broadcast(WebSocketBroadcastReceiver.ACTION_STATE_RECEIVED) != null }
        val fan = dataSource.getDevice("climate/fan1") as Fan
        assertTrue(fan.isReachable)
        assertEquals("fan-1", fan.model)
        assertTrue(fan.state.deviceIsPowerOn())
        assertEquals(FanMode.Natural, fan.state.mode)
        assertEquals(FanSpeed.High, fan.state.speed)
        assertEquals(30, fan.state.timer)
        assertTrue(service.isSubscribed("climate/fan1"))

        // A network change reopens the connection, which subscribes the fan again.
        val received = broadcasts.size
        // A plain application broadcast, not a local one; the service is expected to drop its
        // connection on it, and the broadcast count is saved first so only later arrivals count.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        awaitUntil { service.state == WSConnectionState.Disconnected }
        // Advances the paused main-looper clock by four seconds so any work posted to it with a
        // delay of up to that runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Authenticated alone could be seen before the fan is subscribed again; a broadcast beyond
        // the saved count shows state arrived after the reconnect.
        awaitUntil { service.state == WSConnectionState.Authenticated && broadcasts.size > received }
        assertTrue(service.isSubscribed("climate/fan1"))
    }

    @Test
    fun aChangedCloneGoesOutAsAPatchAndAFailedSubscribeIsReported() {
        server.addClimateDevice("climate/heater1", "heater", mapOf("powerOn" to false, "mode" to "Low", "targetTemperature" to 18))
        server.addClimateDevice("climate/heater2", "heater", mapOf("powerOn" to false))
        // Fetched while both heaters are still on the account, so the list includes heater2; that
        // is why connect() is not used here.
        val devices = requestDevices()
        // The second heater leaves the account before the app subscribes it.
        server.state.devices["climate/heater2"]!!.put("account", "bob@example.org")
        dataSource.initialize(devices.climateDevices)
        App.getInstance().setLastSelectedDevice(dataSource.getDevice("climate/heater1"))
        service = Robolectric.buildService(WebSocketService::class.java).create().bind().get()
        dataSource.subscribeToAll(service)

        // Waits for the failure broadcast, then takes the newest one.
        val failed = run { awaitUntil { broadcast(WebSocketService.ACTION_SUBSCRIBE_FAILED) != null }; broadcast(WebSocketService.ACTION_SUBSCRIBE_FAILED)!! }
        assertEquals("climate/heater2", failed.getStringExtra(WebSocketService.EXTRA_DEVICE_IDENTIFIER))
        assertEquals(403, (failed.getSerializableExtra(WebSocketService.EXTRA_RESPONSE) as WebSocketResponse).status)
        // The device whose subscribe failed is expected to be removed from the data source.
        assertFalse(dataSource.hasDevice("climate/heater2"))

        awaitUntil { broadcast(WebSocketBroadcastReceiver.ACTION_STATE_RECEIVED) != null }
        val heater = dataSource.getDevice("climate/heater1") as Heater
        // The clone is edited instead of the heater held by the data source; createPatch then
        // diffs the two, so the patch describes the changed powerOn and targetTemperature.
        val clone = Heater.deepClone(heater)
        clone.state.setPowerOn(true)
        clone.state.targetTemperature = 24
        var response: WebSocketResponse? = null
        // The reply lands in response through the callback; the patch broadcast awaited next is
        // what ends the wait.
        service.send(DevicePatchMessage(heater.identifier, LibObjectMapper.createPatch(heater, clone))) { r, _ -> response = r }

        awaitUntil { broadcast(WebSocketBroadcastReceiver.ACTION_PATCH_STATE_CHANGED) != null }
        assertTrue(response!!.isSuccess)
        // The server's stored JSON for the heater, checked to hold both patched fields.
        val stored = server.state.devices["climate/heater1"]!!["state"]
        assertEquals(24, stored["targetTemperature"].asInt())
        assertTrue(stored["powerOn"].asBoolean())
        // Reads the snapshot taken when the patch broadcast arrived: new values there mean the
        // data source was updated before the broadcast went out.
        val changed = LibObjectMapper.getInstance().readTree(broadcast(WebSocketBroadcastReceiver.ACTION_PATCH_STATE_CHANGED)!!.getStringExtra("state"))
        assertEquals(24, changed["targetTemperature"].asInt())
        assertTrue(changed["powerOn"].asBoolean())
    }
}
