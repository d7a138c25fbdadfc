/*
 * Refreshes the names and descriptions of existing system notification channels and groups after
 * the device locale changes. It walks what the system currently holds and matches each id against
 * ChannelManager. Each match is re-created with freshly resolved strings, which updates the
 * displayed text for that existing id.
 */
package nl.daldevio.android.notifications.service

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class LocaleChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Channels and groups exist only from API 26, so earlier versions do nothing.
        if (context != null && intent?.action == Intent.ACTION_LOCALE_CHANGED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            for (group in notificationManager.notificationChannelGroups) {
                val channelGroup = ChannelManager.getChannelGroupWithId(group.id)
                if (channelGroup != null) {
                    notificationManager.createNotificationChannelGroup(NotificationChannelGroup(group.id, context.getString(channelGroup.nameRes)))
                }
            }

            for (channel in notificationManager.notificationChannels) {
                ChannelManager.getChannelWithId(channel.id)?.let {
                    // Keeps the system channel's current importance. Ids unknown to ChannelManager
                    // are left untouched.
                    val newChannel = NotificationChannel(channel.id, context.getString(it.nameRes), channel.importance)
                    newChannel.description = context.getString(it.descriptionRes)

                    notificationManager.createNotificationChannel(newChannel)
                }
            }
        }
    }
}
