/*
 * Tests the account setup pages by clicking through them in one activity built at construction.
 * `page` runs the main looper first, so pending fragment changes land, then reads a view from the
 * last page added to the container. `startWith` fills the email on the first page and picks the
 * existing-account or new-account button. Checks that need the server wait with `awaitUntil`;
 * checks on the page happen right after the click. The server's request log shows whether a rule
 * was enforced on the page or by the server.
 */
package nl.daldevio.android.climate.setup.user

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.setup.user.activity.UserSetupFlowActivity
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.startCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The account setup as MainActivity opens it, under the manifest's App, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class UserSetupFlowTest {
    /**
     * Declared before `activity`, so the server is running by the time the activity is built and
     * set up.
     */
    private val server = startCloud()
    private val activity = Robolectric.buildActivity(UserSetupFlowActivity::class.java).setup().get()

    @After
    fun stop() = server.shutdown()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** The view [id] of the page on top (the last one added holding it). */
    private fun <T : View> page(id: Int): T {
        idle()
        val container = activity.findViewById<android.view.ViewGroup>(R.id.fragment_container)
        return container.getChildAt(container.childCount - 1).findViewById(id)
    }
    private fun type(view: EditText, text: String) = view.setText(text)
    /**
     * In these tests `buttonSetupOption` leads to the new-account name page and `buttonSetup`
     * leads to the password page for an existing account.
     */
    private fun startWith(email: String, button: Int) {
        type(activity.findViewById(R.id.emailTextSetup), email)
        activity.findViewById<Button>(button).performClick()
    }
    private fun shown(view: View) = view.visibility == View.VISIBLE

    @Test
    fun newEmailAndNameCreateTheAccountAndLeadToDeviceSetup() {
        startWith("anna@example.org", R.id.buttonSetupOption)
        // The name page's field has the id `emailTextSetup`.
        type(page(R.id.emailTextSetup), "Anna")
        page<Button>(R.id.buttonSetup).performClick()

        // Waits until the page with a description, the welcome page, is in the container, since
        // the account is created over the network.
        awaitUntil { activity.findViewById<View>(R.id.fragment_container).findViewById<TextView>(R.id.descriptionSetup) != null }
        assertEquals("Welcome, Anna!", page<TextView>(R.id.titleSetup).text.toString())
        val account = server.state.accounts.getValue("anna@example.org")
        assertEquals("Anna", account.path("name").asText())
        // The app keeps the same hash the server stored, so later logins send that value.
        assertEquals(account.path("hashed_password").asText(), App.getInstance().settings.hashedPassword)
        assertEquals("anna@example.org", App.getInstance().gatewayConnection.username)

        page<Button>(R.id.buttonSetup).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(4, shadowOf(activity).resultCode)
    }

    @Test
    fun wrongOrEmptyPasswordAndShortNameAreRefusedOnThePage() {
        server.addAccount("ben@example.org", "Ben", "right")
        startWith("ben@example.org", R.id.buttonSetup)
        val error = page<TextView>(R.id.errorTextSetup)

        // An empty password is refused on the page: the error shows and no token request is sent.
        page<Button>(R.id.buttonSetup).performClick()
        assertTrue(shown(error))
        assertEquals("Wrong password", error.text.toString())
        assertTrue(server.requests.none { it.path == "/cloud/auth/token" })

        // Hidden again so the wait below only passes once the server's refusal shows the error
        // anew.
        error.visibility = View.GONE
        type(page(R.id.passwordTextSetup), "wrong")
        page<Button>(R.id.buttonSetup).performClick()
        awaitUntil { shown(error) }
        assertEquals("Wrong password", error.text.toString())
        // This time the token request was made and refused, and the flow stays open.
        assertTrue(server.requests.any { it.path == "/cloud/auth/token" })
        assertFalse(activity.isFinishing)

        // Back to the first page to start a new account with a different email.
        activity.onBackPressed()
        startWith("carl@example.org", R.id.buttonSetupOption)
        type(page(R.id.emailTextSetup), "Al")
        page<Button>(R.id.buttonSetup).performClick()
        // A 2-character name is refused on the page, so no account request reaches the server.
        assertEquals("Enter a name of at least 3 characters", page<TextView>(R.id.errorTextSetup).text.toString())
        assertTrue(server.requests.none { it.path == "/cloud/account" })
    }
}
