/*
 * Tests how ChannelManager keeps the system's notification channels in line with its channel list.
 * Channels that are not in the list are deleted, and message keys map to channels, with
 * DefaultChannel.Other as the fallback. A locale-change broadcast renames a channel but keeps its
 * importance. Stale channels are created first and notificationChannels is set before the cleanup,
 * because the cleanup compares the system's channels against that list.
 */
package nl.daldevio.android.notifications.service

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import nl.daldevio.android.climate.notifications.AppChannel
import nl.daldevio.android.notifications.model.DefaultChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The manifest's App joins with a later issue; until then the channels are set up as App.onCreate does.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)

    @Test
    fun appChannelsRouteMessagesAndStaleChannelsGo() {
        // Created under an old name and HIGH importance, so the later checks can show that only
        // the name is replaced.
        manager.createNotificationChannel(NotificationChannel("channel_aircooler_no_water", "old name", NotificationManager.IMPORTANCE_HIGH))
        // No AppChannel entry has this id, so the cleanup is expected to delete it.
        manager.createNotificationChannel(NotificationChannel("channel_removed_in_update", "stale", NotificationManager.IMPORTANCE_LOW))

        // Must be set before the cleanup, which is expected to keep only channels of this list.
        ChannelManager.notificationChannels = AppChannel.values().toList()
        ChannelManager.removeOldNotificationChannelsAndGroups(context)

        assertNull(manager.getNotificationChannel("channel_removed_in_update"))
        assertEquals(AppChannel.AirCoolerNoWater, ChannelManager.getChannel("aircooler_no_water_title"))
        // A key that matches no channel falls back to DefaultChannel.Other instead of returning
        // null.
        assertEquals(DefaultChannel.Other, ChannelManager.getChannel("some_unknown_key"))

        // The system's broadcast reaches the manifest's LocaleChangedReceiver.
        context.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        // Robolectric delivers the broadcast through the main looper, so idling it runs the
        // receiver before the channel is read back.
        shadowOf(Looper.getMainLooper()).idle()
        val renamed = manager.getNotificationChannel("channel_aircooler_no_water")
        // The name comes from the app's resources for the current locale, replacing "old name".
        assertEquals("No water", renamed.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, renamed.importance)
    }
}
