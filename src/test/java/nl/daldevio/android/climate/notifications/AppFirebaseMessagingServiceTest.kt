/*
 * Tests that a push message turns into the right notification and that tapping it acts inside the
 * app. `deliver` registers a freshly created messaging service as the binding for the Firebase
 * event intent, then sends the receive broadcast that carries the message's data as extras. Each
 * test then waits until the shadow NotificationManager holds the expected number of notifications
 * and checks their texts, channel and content intent. The second test also runs the app through
 * `AppHost` against a local cloud server, then hands it the notification's saved intent the way
 * Android would.
 */
package nl.daldevio.android.climate.notifications

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.home.HomeActivity
import nl.daldevio.android.climate.main.AppHost
import nl.daldevio.android.climate.main.MainActivity
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class AppFirebaseMessagingServiceTest {
    /**
     * Read through `App.getInstance()`, so the notifications land in the same app the messaging
     * service posts from.
     */
    private val app = App.getInstance()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * The shadow records every posted notification in `allNotifications`, which the tests poll and
     * index.
     */
    private val notifications = shadowOf(manager)

    /**
     * A push message as Google Play services delivers it: a broadcast to Firebase's receiver, which hands it to the
     * app's messaging service, bound as Android binds it.
     */
    private fun deliver(id: String, vararg data: Pair<String, String>) {
        // Binding is registered for this exact intent, so Firebase's bind for the messaging event
        // resolves to the service created on the next line.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java, event).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event,
            ComponentName(app, AppFirebaseMessagingService::class.java), service.onBind(event))
        // Each data pair becomes its own extra next to the message id and sender, the form the
        // Firebase receiver reads.
        val message = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("google.message_id", id).putExtra("from", "1234")
        data.forEach { (key, value) -> message.putExtra(key, value) }
        // The broadcast is handled after this call returns, which is why each test waits for the
        // notification count instead of asserting at once.
        app.sendBroadcast(message)
    }

    @Test
    fun aDevicesMessageShowsInItsChannelAndAnUnknownOneUnderOther() {
        // `loc-arg.0` fills the text's first placeholder, which gives "Bedroom cooler: the water
        // tank is empty." below.
        deliver("m1", "title-loc-key" to "aircooler_no_water_title", "loc-key" to "aircooler_no_water", "loc-arg.0" to "Bedroom cooler")
        awaitUntil { notifications.allNotifications.size == 1 }
        val shown = notifications.allNotifications[0]
        assertEquals("Water tank empty", shadowOf(shown).contentTitle.toString())
        assertEquals("Bedroom cooler: the water tank is empty.", shadowOf(shown).contentText.toString())
        assertEquals("channel_aircooler_no_water", shown.channelId)
        // The channel is created inside the aircooler group, so both the channel and its group are
        // checked.
        assertEquals("group_aircooler", manager.getNotificationChannel("channel_aircooler_no_water").group)
        // The content intent opens MainActivity, and MainActivity then routes the message.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // A key the app has no text for: the raw keys show, in the channel for other messages.
        deliver("m2", "title-loc-key" to "descaling_needed_title", "loc-key" to "descaling_needed")
        awaitUntil { notifications.allNotifications.size == 2 }
        // Picked by channel rather than by index, so the order of `allNotifications` does not
        // matter.
        val unknown = notifications.allNotifications.first { it.channelId == "channel_other" }
        assertEquals("descaling_needed_title", shadowOf(unknown).contentTitle.toString())
        assertEquals("descaling_needed", shadowOf(unknown).contentText.toString())
    }

    @Test
    fun tappingAFilterMessageOpensTheFilterShopInTheRunningApp() {
        // Points the app's hosts at this server, so the login and the device list come from it.
        val server = startClimateCloud().pointHostsHere()
        server.addClimateDevice("climate/purifier1", "purifier", mapOf("powerOn" to true, "mode" to "Auto"))
        // Stored credentials let the launcher activity skip account setup and go on to home.
        app.settings.apply { username = EMAIL; hashedPassword = sha256Hex(PASSWORD); storeSettings() }
        val host = AppHost().launch()
        host.runUntil { host.top is HomeActivity }

        deliver("m3", "title-loc-key" to "airpurifier_filter_low_title", "loc-key" to "airpurifier_filter_low", "loc-arg.0" to "My purifier")
        awaitUntil { notifications.allNotifications.size == 1 }
        val shown = notifications.allNotifications[0]
        assertEquals("channel_purifier_replace_filter", shown.channelId)
        // Delivered as Android delivers to a running singleTask activity: the activities above it
        // are closed and it gets a new intent.
        host.deliver(shadowOf(shown.contentIntent).savedIntent)
        // The shop opens outside the app, so `AppHost` only records the VIEW intent, and its path
        // is checked.
        host.runUntil { host.started.last().action == Intent.ACTION_VIEW }
        assertEquals("/web/shop-climate-purifier-filter", host.started.last().data!!.path)
        server.shutdown()
    }
}
