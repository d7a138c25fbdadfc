package nl.daldevio.android.notification.library.main

import android.app.Application
import android.provider.Settings
import com.android.volley.Response
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.notification.library.request.appliance.NotificationsSettingsResponse
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler
import nl.daldevio.android.standin.sha256Hex
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The manifest's App joins with a later issue; the test sets the manager up as App and MainActivity do.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HWNotificationManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = startCloud()

    @After
    fun stop() = server.shutdown()

    @Test
    fun registersThePhoneAndReadsAndChangesADevicesNotifications() {
        server.addAccount("anna@example.org", "Anna", "secret")
        // The new FCM token that Firebase holds for the app's sender (the google_app_id... strings).
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|1234|*",
            JSONObject(mapOf("token" to "fcm-token", "appVersion" to versionCode, "timestamp" to System.currentTimeMillis())).toString()).commit()
        // with the marker Firebase keeps beside it (without it Firebase takes the app as restored and drops the token)
        File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()

        // The device id becomes the last segment of the registry key checked below (phone-1).
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        // The manifest's InitProvider, created as Android creates it at the app's start (Robolectric leaves
        // manifest providers to the test); it sets up Firebase from the app's resources and the manager.
        Robolectric.setupContentProvider(InitProvider::class.java)
        // The project id and app id are the first two segments of that key and of the registration
        // path.
        HWNotificationManager.setProjectId("YOUR_PROJECT_ID")
        HWNotificationManager.setAppId("nl.daldevio.android.climate")
        HWNotificationManager.setConnection("anna@example.org", sha256Hex("secret"))

        // The first registration goes out with an empty token; its 401 makes the client log in and retry.
        val registry = { server.state.accounts["anna@example.org"]!!.path("push_registry") }
        // Registration runs asynchronously, so wait until the account's registry holds an entry.
        awaitUntil { registry().size() > 0 }
        assertEquals("fcm-token", registry()["YOUR_PROJECT_ID/nl.daldevio.android.climate/phone-1"]["token"].asText())
        val registration = "/push/registry/YOUR_PROJECT_ID/nl.daldevio.android.climate/phone-1"
        val tokens = server.requests.filter { it.path == registration }.map { it.getHeader("Authorization")!!.removePrefix("Bearer").trim() }
        assertEquals("", tokens.first())
        assertTrue(tokens.last() in server.state.tokens)

        val connection = HWNotificationManager.getConnection()!!
        // Either callback sets done, so the wait ends on success and on error alike.
        var done: Any? = null
        NotificationRequestHandler.editEnabledNotifications(connection, "YOUR_PROJECT_ID", "nl.daldevio.android.climate",
            "climate/pur1", arrayOf("airpurifier_filter_low"), { done = it }, { done = it })
        awaitUntil { done != null }
        var settings: NotificationsSettingsResponse? = null
        NotificationRequestHandler.getNotificationSettingsForAppliance(connection, "YOUR_PROJECT_ID", "nl.daldevio.android.climate",
            "climate/pur1", { settings = it }, Response.ErrorListener { throw it })
        awaitUntil { settings != null }
        // The edit leaves exactly the one key that was sent.
        assertEquals(listOf("airpurifier_filter_low"), settings!!.notifications)
        assertEquals("climate/pur1", settings!!.identifier)
    }
}
