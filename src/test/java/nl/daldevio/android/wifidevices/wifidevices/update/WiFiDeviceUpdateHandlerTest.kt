package nl.daldevio.android.wifidevices.wifidevices.update

import kotlinx.coroutines.runBlocking
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.StandInApp.Companion.addDevice
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.Heater
import nl.daldevio.android.wifidevices.wifidevices.models.device.heater.HeaterState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class WiFiDeviceUpdateHandlerTest {
    private val standIn = StandInApp.startStandIn().apply { state.latestFirmware["heater"] = "2.16" }

    @After
    fun stop() = standIn.shutdown()

    /**
     * Each handler polls every 100 ms, so waiting for the update to finish takes only a short
     * time.
     */
    private fun handler(id: String) = WiFiDeviceUpdateHandler(Heater(id, HeaterState())).apply { pollIntervalMillis = 100 }

    @Test
    fun firmwareIsUpdatedUntilNoUpdateIsLeft() = runBlocking {
        standIn.addDevice("heater/1", "heater", version = "2.14")
        val handler = handler("heater/1")

        assertTrue(handler.checkForUpdate())
        assertEquals(DeviceUpdateResult.Success, handler.start())

        assertEquals("2.16", standIn.state.devices.getValue("heater/1").path("version").asText())
        // The device now reports 2.16, the latest version, so no further update is found.
        assertFalse(handler.checkForUpdate())
    }

    @Test
    fun offlineDeviceIsNotReady() = runBlocking {
        standIn.addDevice("heater/2", "heater", version = "2.14", online = false)
        val handler = handler("heater/2")

        // The result is ignored; the check only precedes start, as in the first test.
        handler.checkForUpdate()
        assertEquals(DeviceUpdateResult.Error(DeviceUpdateError.DeviceNotReady), handler.start())
    }
}
