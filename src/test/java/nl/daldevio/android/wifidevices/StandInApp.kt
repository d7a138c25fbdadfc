package nl.daldevio.android.wifidevices

import android.app.Application
import android.os.Looper
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.shared.token.AbstractTokenProvider
import nl.daldevio.android.shared.token.TokenProvider
import nl.daldevio.android.shared.token.TokenProviderHost
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.pointHostsHere
import org.robolectric.Shadows.shadowOf

/**
 * The application of the library tests until the manifest's App joins the build: like App it hands the
 * shared code its context and the account's token provider.
 */
class StandInApp : Application(), TokenProviderHost {
    /**
     * Every renewal gives TOKEN, which startStandIn registers, so library calls authenticate as
     * ACCOUNT.
     */
    override val tokenProvider: TokenProvider = object : AbstractTokenProvider() {
        override suspend fun requestNewToken() = Token(TOKEN)
    }

    override fun onCreate() {
        super.onCreate()
        // Set in onCreate so shared code has the context before any test body runs.
        AppContext.appContext = this
    }

    companion object {
        const val TOKEN = "token-of-ann"
        const val ACCOUNT = "ann@example.com"

        /** A stand-in with the app's hosts pointed at it, holding the account whose token the app has. */
        fun startStandIn(): StandInServer = StandInServer().start().pointHostsHere().also {
            it.state.accounts[ACCOUNT] = StandInServer.obj("name" to "Ann", "email" to ACCOUNT)
            it.state.tokens[TOKEN] = ACCOUNT
        }

        /** A device of the account, as the cloud would hold it. */
        fun StandInServer.addDevice(id: String, type: String, version: String = "1.0", online: Boolean = true,
                                    state: Map<String, Any> = emptyMap()) {
            // The account field ties the device to ACCOUNT. Without it, the device is not listed
            // for the account.
            this.state.devices[id] = StandInServer.obj("type" to type, "device" to id, "name" to "My $type",
                "online" to online, "version" to version, "account" to ACCOUNT, "state" to state)
        }

        /** Runs the main looper until [done] holds. */
        fun waitFor(done: () -> Boolean) {
            // The 15-second limit turns a wait that never ends into a failure.
            val end = System.currentTimeMillis() + 15_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // Idling runs posted main-thread work such as broadcast receivers. The sleep gives
                // background threads time to progress.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
