/*
 * Checks the voice-assistant link screens against a local server. The connect screen shows whether
 * the account is linked; its button opens the authorization page in a browser, or unlinks after a
 * confirmation. The link screen sends the code from the returning deep link. The first test goes
 * from unlinked to linked and back, and has a code the server never issued refused. The second has
 * the account missing on the server, so link and unlink requests fail and nothing changes.
 */
package nl.daldevio.android.climate.settings.alexa

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class AmazonAlexaTest {
    /**
     * Each test starts its own server, which has no accounts until the test adds one.
     */
    private val server = StandInServer().start().pointHostsHere()
    private val app = App.getInstance()

    @After
    fun stop() = server.shutdown()

    /**
     * A connect screen taken through setup, so its lifecycle has run up to resume.
     */
    private fun connectScreen() = Robolectric.buildActivity(AmazonAlexaConnectActivity::class.java,
        Intent(app, AmazonAlexaConnectActivity::class.java)).setup().get()

    private fun descriptionOnceLoaded(activity: AmazonAlexaConnectActivity): String {
        // The button appears once the link status has loaded, so the description read afterwards
        // is the settled one.
        awaitUntil { activity.findViewById<View>(R.id.downloadButton).visibility == View.VISIBLE }
        return activity.findViewById<TextView>(R.id.description).text.toString()
    }

    @Test
    fun linksThroughAmazonsWebPageWithoutTheAlexaAppAndUnlinks() {
        server.addAccount("anna@example.org", "Anna", "secret")
        app.settings.username = "anna@example.org"
        app.settings.hashedPassword = sha256Hex("secret")
        app.settings.storeSettings()
        // The server's own record of the account, checked again after link and unlink to see the
        // change.
        val account = server.state.accounts["anna@example.org"]!!

        // Not linked: the page offers linking; with no Alexa app the fallback web page opens in the browser.
        val connect = connectScreen()
        assertEquals(app.getString(R.string.amazon_alexa_connecting_description), descriptionOnceLoaded(connect))
        connect.findViewById<View>(R.id.downloadButton).performClick()
        var opened: Intent? = null
        awaitUntil { shadowOf(connect).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // With no assistant app installed, the intent is a browser view of the server's
        // authorization path.
        assertEquals("/amazon/ap/oa", opened!!.data!!.path)

        // The user allows on Amazon's page, which sends the browser back to the app's /alexa link with a code.
        val back = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(opened!!.data.toString()).build()).execute().use { it.header("Location")!! }
        // A code that Amazon did not issue is refused, and the linking screen says so.
        app.alexaUri = Uri.parse(back).buildUpon().clearQuery().appendQueryParameter("code", "not-issued").build()
        // The link screen takes its code from app.alexaUri; with the replaced code, the server
        // refuses it.
        val refused = Robolectric.buildActivity(AmazonAlexaLinkActivity::class.java, Intent(app, AmazonAlexaLinkActivity::class.java)).setup().get()
        // contentLayout becomes visible once the server has answered, and its text says which way
        // the answer went.
        awaitUntil { refused.findViewById<View>(R.id.contentLayout)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.amazon_alexa_error_generic), refused.findViewById<TextView>(R.id.textView2).text.toString())

        // MainActivity records the deep link and opens the linking screen over home.
        app.alexaUri = Uri.parse(back)
        val link = Robolectric.buildActivity(AmazonAlexaLinkActivity::class.java, Intent(app, AmazonAlexaLinkActivity::class.java)).setup().get()
        awaitUntil { link.findViewById<View>(R.id.contentLayout)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.amazon_alexa_link_success), link.findViewById<TextView>(R.id.textView2).text.toString())
        // The server stores the code from the redirect as the account's link.
        assertEquals(Uri.parse(back).getQueryParameter("code"), account.path("alexa_link").asText())

        // Linked: the page says so; unlinking after the confirmation removes the link.
        val again = connectScreen()
        assertEquals(app.getString(R.string.amazon_alexa_linked_description), descriptionOnceLoaded(again))
        again.findViewById<View>(R.id.downloadButton).performClick()
        confirmDialog()
        awaitUntil { again.findViewById<TextView>(R.id.description).text.toString() == app.getString(R.string.amazon_alexa_connecting_description) }
        assertFalse(account.has("alexa_link"))
        // The unlink request carried a bearer token that the server had issued.
        assertTrue(server.requests.any { it.path == "/skill/unlink" && it.getHeader("Authorization")!!.removePrefix("Bearer ") in server.state.tokens })
    }

    @Test
    fun failedLinkAndUnlinkRequestsLeaveTheLinkAsItWas() {
        // Waits until the app has sent one more request to path. It then gives the answer time to
        // arrive and runs the main looper, so the screen has reacted before the checks.
        fun answered(path: String, action: () -> Unit) {
            val before = server.requests.count { it.path == path }
            action()
            awaitUntil { server.requests.count { it.path == path } > before }
            Thread.sleep(450)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The account is gone from the cloud, so the status and the address requests fail: tapping link opens nothing.
        app.settings.username = "anna@example.org"
        app.settings.hashedPassword = sha256Hex("secret")
        app.settings.storeSettings()
        val connect = connectScreen()
        assertEquals(app.getString(R.string.amazon_alexa_connecting_description), descriptionOnceLoaded(connect))
        // Waits for the token request that the tap sends, so the check below runs after that
        // request has failed.
        answered("/cloud/auth/token") { connect.findViewById<View>(R.id.downloadButton).performClick() }
        assertNull(shadowOf(connect).nextStartedActivity)

        // Linked, then the account is gone while unlinking: the page keeps the link.
        server.addAccount("anna@example.org", "Anna", "secret")
        // put returns the account node itself, which the test keeps after the server's accounts
        // are cleared.
        val account = server.state.accounts["anna@example.org"]!!.put("alexa_link", "code")
        val linked = connectScreen()
        assertEquals(app.getString(R.string.amazon_alexa_linked_description), descriptionOnceLoaded(linked))
        // Clearing the accounts after the screen has loaded makes only the unlink call fail.
        server.state.accounts.clear()
        linked.findViewById<View>(R.id.downloadButton).performClick()
        answered("/skill/unlink") { confirmDialog() }
        assertEquals(app.getString(R.string.amazon_alexa_linked_description), linked.findViewById<TextView>(R.id.description).text.toString())
        // The kept node still holds the link, since the failed unlink never removed it.
        assertTrue(account.has("alexa_link"))
    }
}
