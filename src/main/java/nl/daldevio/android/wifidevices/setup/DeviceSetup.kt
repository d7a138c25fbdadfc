/*
 * Runs the local setup of a WiFi device over a Retrofit client aimed at the ad hoc base URL.
 * prepareDeviceForConfiguration does a handshake and a challenge exchange and returns a
 * ConnectResult. listNetworks and connectToNetwork then ask the device to scan for networks and to
 * join one. Every request goes through the shared client field, which can be swapped for a fake.
 * Every step is written through setupLog.
 */
package nl.daldevio.android.wifidevices.setup

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

import nl.daldevio.android.networking.client.HttpClient
import nl.daldevio.android.networking.client.RetrofitClient
import nl.daldevio.android.networking.json.HttpObjectMapper
import nl.daldevio.android.networking.util.BaseUrl
import nl.daldevio.android.shared.logging.LogFile
import nl.daldevio.android.wifidevices.setup.client.LocalDeviceSetupClient
import nl.daldevio.android.wifidevices.setup.models.ConfigurableDevice
import nl.daldevio.android.wifidevices.setup.models.ConfigurationChallenge
import nl.daldevio.android.wifidevices.setup.models.WiFiConnectRequest
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType

import retrofit2.HttpException

object DeviceSetup {

    /**
     * Built once, on first access to the object, from the ad hoc base URL.
     */
    private val localClient: LocalDeviceSetupClient = BaseUrl.adHocUrl().let { url ->
        RetrofitClient.buildRetrofit(
                url,
                HttpClient.clientForBaseUrl(url),
                HttpObjectMapper
        ).create(LocalDeviceSetupClient::class.java)
    }

    private var client: LocalDeviceSetupClient = localClient

    var usingFakeClient = false
    /**
     * The getter returns null while the active client is localClient. Setting null restores
     * localClient and clears usingFakeClient; any other value makes it the active client.
     */
    var fakeClient: LocalDeviceSetupClient?
        get() = if (client == localClient) null else client
        set(value) {
            client = value ?: localClient
            usingFakeClient = value != null
        }

    /**
     * The IO dispatcher is used for the device calls wrapped in withContext.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    var logFile: LogFile? = LogFile.create("setup.log")

    suspend fun prepareDeviceForConfiguration(
            deviceType: WiFiDeviceType,
            linkChallenge: String
    ): ConnectResult = withContext(scope.coroutineContext) {
        // Every Exception, including the mismatch checks below, is logged and returned as Failed
        // instead of being thrown to the caller.
        try {
            val configurableDevice = ConfigurableDevice(deviceType, linkChallenge = linkChallenge)

            setupLog("Connecting to ${configurableDevice.deviceType} for configuration...")
            setupLog("Using link challenge: $linkChallenge")


            setupLog("Performing handshake...")
            val handshake = client.handshake()
            setupLog("Handshake returned: $handshake")

            // The device must report the product type of the requested deviceType; for example, a
            // different jsonValue aborts setup with IllegalStateException.
            if (handshake.productType != deviceType.jsonValue)
                throw IllegalStateException("Expected ${deviceType.jsonValue} for $deviceType, but got ${handshake.productType}")

            configurableDevice.name = handshake.productName
            configurableDevice.macAddress = handshake.macAddress
            configurableDevice.firmwareVersion = handshake.firmwareVersion

            setupLog("Performing authentication challenge...")
            val challengeResponse = client.challenge(ConfigurationChallenge(configurableDevice.linkChallenge))

            // The device must echo the same challenge that was sent, or its response is rejected.
            if (challengeResponse.challenge != configurableDevice.linkChallenge)
                throw IllegalStateException("Received response for incorrect challenge ${challengeResponse.challenge}, expected ${configurableDevice.linkChallenge}")

            configurableDevice.challengeResponse = challengeResponse.response
            setupLog("Challenge response obtained.")

            setupLog("Device connected and ready for configuration.")

            ConnectResult.Success(configurableDevice)
        } catch (e: Exception) {
            setupLog("Encountered an error: $e")
            ConnectResult.Failed(e)
        }
    }

    /**
     * Unlike prepareDeviceForConfiguration, this runs in the caller's context, and client errors
     * propagate. The order comes from WiFiScanResult's comparison.
     */
    suspend fun listNetworks(): List<WiFiScanResult> {
        setupLog("Requesting WiFi network scan...")

        val networks = client.listNetworks().sorted()
        setupLog("Found ${networks.size} networks:\n${networks.joinToString("\n") { "- ${it.ssid} (${it.strength}%) ${if(it.secured) "Secured" else "Open" }"}}")
        return networks
    }

    internal suspend fun connectToNetwork(ssid: String, password: String) {
        // Only whether a password is non-empty is logged, never its text.
        setupLog("Instructing device to connect to $ssid (password: ${password.length > 0})...")

        val response = withContext(scope.coroutineContext) {
            client.connectToNetwork(WiFiConnectRequest(ssid, password))
        }

        // A non-2xx response is logged and raised as HttpException, so callers see it as an
        // exception.
        if (!response.isSuccessful) {
            setupLog("Failed: $response")
            throw HttpException(response)
        }

        setupLog("Done. Device will attempt connect to the network soon.")
    }

    /**
     * Falls back to Logcat when logFile is null; the return type is Any because the two branches
     * return different types.
     */
    fun setupLog(message: String): Any = logFile?.log(message) ?: Log.d("SetupLog", message)

}
