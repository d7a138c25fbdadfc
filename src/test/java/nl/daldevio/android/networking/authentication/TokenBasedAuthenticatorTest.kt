package nl.daldevio.android.networking.authentication

import nl.daldevio.android.networking.util.retryAttempts
import nl.daldevio.android.shared.token.AbstractTokenProvider
import nl.daldevio.android.wifidevices.StandInApp
import nl.daldevio.android.wifidevices.StandInApp.Companion.addDevice
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInApp::class)
class TokenBasedAuthenticatorTest {

    @Test
    fun rejectedTokenIsRenewedAndGivenUpAfterTwoRetries() {
        val standIn = StandInApp.startStandIn()
        standIn.addDevice("heater/1", "heater")
        // Tokens are issued in this order; once the queue is empty, removeFirstOrNull gives null
        // and every later renewal yields "refused".
        val issued = ArrayDeque(listOf("expired", StandInApp.TOKEN))
        val provider = object : AbstractTokenProvider() {
            override suspend fun requestNewToken() = Token(issued.removeFirstOrNull() ?: "refused")
        }
        val client = OkHttpClient.Builder().withTokenAuthenticator(provider).build()
        val request = Request.Builder().url("${standIn.url}heater/1/schedule/").build()

        // The first call goes out with "expired" and is expected to succeed only after one renewal
        // to TOKEN.
        assertEquals(200, client.newCall(request).execute().code)

        // The token, which never expires, is kept until the cloud refuses it
        standIn.state.tokens.remove(StandInApp.TOKEN)
        val refused = client.newCall(request).execute()
        assertEquals(401, refused.code)
        // Trace: the kept TOKEN is refused, then both renewals bring "refused", so there are two
        // retries before the 401 reaches the caller.
        assertEquals(2, refused.retryAttempts)
        assertEquals(listOf("expired", StandInApp.TOKEN, StandInApp.TOKEN, "refused", "refused"),
            standIn.requests.map { it.getHeader("Authorization")!!.removePrefix("Bearer ") })
        standIn.shutdown()
    }
}
