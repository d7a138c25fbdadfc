/*
 * Checks that the Google Assistant connect screen opens the assistant web page for the logged-in
 * account, and that a screen destroyed before the page address comes back opens nothing. The test
 * puts an account on the StandInServer, sets the app's gateway connection to that account, clicks
 * the download button and reads the ACTION_VIEW intent the screen starts.
 */
package nl.daldevio.android.climate.settings.google

import android.content.Intent
import android.os.Looper
import android.view.View
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class GoogleAssistantTest {
    /**
     * Each test instance starts its own server and applies pointHostsHere to it; stop shuts it
     * down after every test.
     */
    private val server = StandInServer().start().pointHostsHere()

    @After
    fun stop() = server.shutdown()

    @Test
    fun opensTheAssistantPageForTheAccount() {
        server.addAccount("anna@example.org", "Anna", "secret")
        // The logged-in account's connection, as App builds it from the stored settings.
        App.getInstance().gatewayConnection = GatewayConnection("anna@example.org", sha256Hex("secret"), null, null, null, null)

        // Each call builds a fresh activity and takes it through setup(), so the second screen
        // shares nothing with the destroyed one.
        fun screen() = Robolectric.buildActivity(GoogleAssistantConnectActivity::class.java,
            Intent(App.getInstance(), GoogleAssistantConnectActivity::class.java)).setup()
        // Left before the reply arrives, the screen opens nothing.
        val left = screen()
        left.get().findViewById<View>(R.id.downloadButton).performClick()
        left.pause().stop().destroy()
        // Waiting for the web-url request, then sleeping and draining the main looper, gives the
        // reply time to arrive and any callback it posts time to run, so the null check shows the
        // destroyed screen ignored it.
        awaitUntil { server.requests.any { it.path!!.startsWith("/cloud/web-url") } }
        Thread.sleep(450)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(App.getInstance()).peekNextStartedActivity())

        val activity = screen().get()
        activity.findViewById<View>(R.id.downloadButton).performClick()
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in opened as
        // soon as it appears.
        awaitUntil { shadowOf(activity).nextStartedActivity?.also { opened = it } != null }

        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The page's path and its account query parameter must both match the logged-in account.
        val page = opened!!.data!!
        assertEquals("/web/assistant-action-climate", page.path)
        assertEquals("anna@example.org", page.getQueryParameter("account"))
    }
}
