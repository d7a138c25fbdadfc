/*
 * Tests the user settings screens against a local cloud server whose account JSON the assertions
 * read. `logIn` seeds the account, stores the credentials and connection as account setup leaves
 * them, and builds the settings activity directly. The name and reset-mail tests then start the
 * next screen by hand or wait for the server's record. The logout test runs inside `AppHost`, so
 * the activity that logout starts is opened and can be checked.
 */
package nl.daldevio.android.climate.settings.user

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import java.time.Duration
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.climate.main.AppHost
import nl.daldevio.android.climate.setup.user.activity.UserSetupFlowActivity
import nl.daldevio.android.climate.useThisTestsNotificationQueue
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.notification.library.main.HWNotificationManager
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class UserSettingsTest {
    /**
     * Points the app's hosts at this server, so every request the screens make lands here.
     */
    private val server = startCloud().pointHostsHere()
    private val app = App.getInstance()
    private val email = "ann@example.org"
    /**
     * Live account JSON, so each read shows what the app last saved.
     */
    private val account get() = server.state.accounts.getValue(email)

    @After
    fun stop() = server.shutdown()

    /** A logged-in user, as the account setup leaves the settings and the connection. */
    private fun logIn(): UserSettingsActivity {
        server.addAccount(email, "Ann", "secret")
        app.settings.username = email
        app.settings.hashedPassword = sha256Hex("secret")
        app.settings.name = "Ann"
        app.settings.storeSettings()
        // The connection the screens use for their requests, built from the same email and hashed
        // password stored above.
        app.gatewayConnection = GatewayConnection(email, sha256Hex("secret"), null, null, null)
        return Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
    }

    @Test
    fun nameEditRefusesAShortNameAndSavesANewOne() {
        val settings = logIn()
        assertEquals("Ann", settings.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals(email, settings.findViewById<TextView>(R.id.emailAddress).text.toString())

        settings.findViewById<View>(R.id.settingsUsername).performClick()
        // Robolectric does not launch the started activity, so the edit screen is built from the
        // intent the settings screen asked to start.
        val edit = Robolectric.buildActivity(UserNameEditSettingsActivity::class.java,
            shadowOf(settings).nextStartedActivity).setup().get()
        val field = edit.findViewById<EditText>(R.id.editText)
        assertEquals("Ann", field.text.toString())

        // "Al" has 2 characters, below the minimum of 3 that the error text is formatted with, so
        // nothing reaches the server.
        field.setText("Al")
        edit.findViewById<View>(R.id.nextButton).performClick()
        val error = edit.findViewById<TextView>(R.id.errorText)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(edit.getString(R.string.setup_flow_user_create_name_invalid_error, 3), error.text.toString())
        assertEquals("Ann", account.path("name").asText())

        field.setText("Anna Bell")
        edit.findViewById<View>(R.id.nextButton).performClick()
        // The save goes over the network, so the test waits for the stored name before checking
        // the server.
        awaitUntil { app.settings.name == "Anna Bell" }
        assertEquals("Anna Bell", account.path("name").asText())
        // The screen closes a second after the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(edit.isFinishing)
    }

    @Test
    fun resetMailIsAskedFor() {
        val settings = logIn()
        // Asking for a new password first shows a confirmation, and the mail request is only sent
        // after it is confirmed.
        settings.findViewById<View>(R.id.settingsChangePasswordButton).performClick()
        confirmDialog()
        awaitUntil { server.state.mails.any { it.path("to").asText() == email && it.path("subject").asText() == "password-reset" } }
        // The dialog is checked after the mail arrives, since it opens once the request has an
        // answer.
        awaitUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).isShowing &&
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.md_text_title)?.text == settings.getString(R.string.login_forgot_password_dialog_title) }
    }

    @Test
    fun logOutForgetsThePhoneClearsTheSettingsAndReturnsToTheStart() {
        logIn()
        // The notification connection and queue are what logout uses to remove this phone's push
        // registration.
        HWNotificationManager.setConnection(email, sha256Hex("secret"))
        useThisTestsNotificationQueue()
        // Opened in `AppHost`, so the activity that logout starts is followed and `host.top`
        // becomes it.
        val host = AppHost().apply { open(Intent(app, UserSettingsActivity::class.java)) }
        host.top.findViewById<View>(R.id.settingsLogOutButton).performClick()
        confirmDialog()
        host.runUntil { host.top is UserSetupFlowActivity }
        // Logout removes the push registration with a DELETE under `/push/registry/`.
        assertTrue(server.requests.any { it.method == "DELETE" && it.path!!.startsWith("/push/registry/") })
        assertNull(app.settings.username)
        assertTrue(app.settings.isUserLoggedOut)
    }
}
