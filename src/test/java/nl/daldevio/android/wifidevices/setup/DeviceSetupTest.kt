package nl.daldevio.android.wifidevices.setup

import kotlinx.coroutines.runBlocking
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.challengeResponse
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class DeviceSetupTest {
    private val standIn = StandInApp.startStandIn()

    @After
    fun stop() = standIn.shutdown()

    @Test
    fun deviceIsPreparedScansAndJoinsTheHomeNetwork() = runBlocking {
        // Only "Home" is secured, with password pass1234, which the failing and succeeding joins
        // below depend on.
        standIn.state.setupDevice = StandInServer.mapper.readTree(
            """{"product_type":"heater","product_name":"Heater","mac_address":"3c39e720aa01","firmware_version":"1.23",
               "secret":"s3cret","networks":[{"ssid":"Cafe","strength":40,"secured":false},
               {"ssid":"Home","strength":80,"secured":true,"password":"pass1234"}]}""") as com.fasterxml.jackson.databind.node.ObjectNode

        val result = DeviceSetup.prepareDeviceForConfiguration(WiFiDeviceType.Heater, "challenge-1")
        val device = (result as ConnectResult.Success).device
        assertEquals("3c39e720aa01", device.macAddress)
        assertEquals(challengeResponse("s3cret", "challenge-1"), device.challengeResponse)

        // Home (strength 80) is expected before Cafe (40) even though it is listed second, so the
        // scan is expected to come back strongest first.
        assertEquals(listOf("Home", "Cafe"), device.listNetworks().map { it.ssid })
        // Asserting false on "!is HttpException" expects the wrong password to fail with a
        // retrofit HttpException.
        assertFalse(runCatching { device.connectToNetwork("Home", "wrong") }.exceptionOrNull() !is HttpException)

        device.connectToNetwork("Home", "pass1234")
        // The key joins product type and MAC address: "heater" + "/" + "3c39e720aa01".
        val joined = standIn.state.devices.getValue("heater/3c39e720aa01")
        assertEquals("Home", joined.path("wifi_ssid").asText())
        assertTrue(joined.path("account").isMissingNode)
        // The joining request is expected to carry no Authorization header.
        assertNull(standIn.requests.last().getHeader("Authorization"))
        assertTrue(DeviceSetup.logFile!!.file.readText().contains("Handshake returned: Heater (heater)"))
    }
}
