/*
 * Checks that the main settings screen shows the account's name as the cloud reports it, next to
 * the stored email, and that the product support row opens the support web page for that account.
 * A first screen is destroyed before the page address arrives and must start nothing. A second
 * screen is then used for the real checks. The login is taken from the app's stored settings, and
 * the server's account record supplies the name.
 */
package nl.daldevio.android.climate.settings.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.link.library.awaitUntil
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
class MainSettingsTest {
    private val server = startClimateCloud()

    @After
    fun stop() = server.shutdown()

    @Test
    fun showsTheAccountNameAndOpensTheSupportPage() {
        val app = App.getInstance()
        app.settings.username = EMAIL
        app.settings.hashedPassword = sha256Hex(PASSWORD)
        // The stored name differs from the one the server holds, so seeing Ann Smith later shows
        // the screen fetched the name rather than reading it from settings.
        app.settings.name = "old name"
        server.state.accounts.getValue(EMAIL).put("name", "Ann Smith")
        // Left before the support page's address arrives, the screen opens nothing.
        val left = Robolectric.buildActivity(MainSettingsActivity::class.java).setup()
        left.get().findViewById<View>(R.id.productSupportRow).performClick()
        left.pause().stop().destroy()
        awaitUntil { server.requests.any { it.path!!.startsWith("/cloud/web-url") } }
        // The sleep lets the web-url reply come back, and the idle runs whatever it posts, before
        // the null check.
        Thread.sleep(450)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedActivity())

        val settings = Robolectric.buildActivity(MainSettingsActivity::class.java).setup().get()
        val name = settings.findViewById<TextView>(R.id.settingsUsername)
        // The name arrives asynchronously, so the test waits for the text to change instead of
        // reading it once.
        awaitUntil { name.text.toString() == "Ann Smith" }
        assertEquals(EMAIL, settings.findViewById<TextView>(R.id.settingsEmailAddress).text.toString())

        settings.findViewById<View>(R.id.productSupportRow).performClick()
        // Peeking waits without consuming the intent; nextStartedActivity then takes that same
        // intent off the queue.
        awaitUntil { shadowOf(settings).peekNextStartedActivity() != null }
        val browse = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("/web/support-climate-general", browse.data!!.path)
        assertEquals(EMAIL, browse.data!!.getQueryParameter("account"))
    }
}
