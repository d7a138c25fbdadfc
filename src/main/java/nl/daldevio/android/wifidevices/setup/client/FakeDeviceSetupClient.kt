/*
 * Answers the device setup calls locally, with canned data, without any network. The handshake,
 * challenge and network list each wait one second first. The handshake reports whichever device
 * type was passed to the constructor, so one instance can pose as any product type.
 */
package nl.daldevio.android.wifidevices.setup.client

import java.util.UUID
import kotlinx.coroutines.delay
import nl.daldevio.android.wifidevices.setup.models.ConfigurationChallenge
import nl.daldevio.android.wifidevices.setup.models.ConfigurationHandshake
import nl.daldevio.android.wifidevices.setup.models.WiFiConnectRequest
import nl.daldevio.android.wifidevices.setup.models.WiFiScanResult
import nl.daldevio.android.wifidevices.wifidevices.models.base.WiFiDeviceType
import okhttp3.internal.EMPTY_RESPONSE
import retrofit2.Response

class FakeDeviceSetupClient(private val deviceType: WiFiDeviceType) : LocalDeviceSetupClient {

    /**
     * Builds the handshake from the constructor's device type, using its JSON value as the product
     * type and its localized name as the product name, with fixed address and firmware strings.
     */
    override suspend fun handshake(): ConfigurationHandshake {
        delay(1000)
        return ConfigurationHandshake(
            deviceType.jsonValue,
            deviceType.localizedName,
            "3c39e720ff00",
            "1.23"
        )
    }

    override suspend fun isConnected(): Response<Unit> {
        TODO("Not implemented")
    }

    /**
     * Echoes the caller's challenge text back, paired with a fixed response string.
     */
    override suspend fun challenge(challenge: ConfigurationChallenge): ConfigurationChallenge {
        delay(1000)
        return ConfigurationChallenge(challenge.challenge, "FakeResponse")
    }

    /**
     * Returns ten networks with fixed strengths. Five have random UUID names, so those SSIDs
     * differ on every call, and only one entry has its third value false.
     */
    override suspend fun listNetworks(): List<WiFiScanResult> {
        delay(1000)
        return listOf(
            WiFiScanResult("FakeWiFi", 100, true),
            WiFiScanResult("NoPassword@94", 94, false),
            WiFiScanResult("Secured@14", 14, true),
            WiFiScanResult("With Spaces", 77, true),
            WiFiScanResult("Secured@50", 50, true),
            WiFiScanResult(UUID.randomUUID().toString(), 50, true),
            WiFiScanResult(UUID.randomUUID().toString(), 80, true),
            WiFiScanResult(UUID.randomUUID().toString(), 70, true),
            WiFiScanResult(UUID.randomUUID().toString(), 40, true),
            WiFiScanResult(UUID.randomUUID().toString(), 30, true),
        )
    }

    /**
     * Reports success with status 200 at once, with no delay, whatever request is passed.
     */
    override suspend fun connectToNetwork(network: WiFiConnectRequest): Response<Unit> {
        return Response.success(200, EMPTY_RESPONSE) as Response<Unit>
    }

}
