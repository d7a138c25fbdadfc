/*
 * Holds the app's registered channel definitions in a process-wide object and maps message types
 * and identifiers to them. Assigning the channel list also rebuilds the group list from each
 * channel's group, which keeps the two in step. The removal helpers read the channels and groups
 * the system currently holds, then delete either all of them or only those with no definition
 * here.
 */
package nl.daldevio.android.notifications.service

import android.app.NotificationManager
import android.content.Context
import nl.daldevio.android.notifications.model.BaseChannel
import nl.daldevio.android.notifications.model.BaseChannelGroup
import nl.daldevio.android.notifications.model.DefaultChannel

object ChannelManager {
    var notificationChannels = emptyList<BaseChannel>()
        set(value) {
            field = value
            // A group shared by several channels appears once per channel. Lookups by id take the
            // first match.
            notificationChannelsGroups = value.mapNotNull {  it.group }
        }

    var notificationChannelsGroups = emptyList<BaseChannelGroup>()
        private set

    fun getChannel(key: String): BaseChannel {
        // Picks the first channel whose types contain the key. For example, with no channels
        // registered, every key yields DefaultChannel.Other.
        return notificationChannels.firstOrNull { it.types.contains(key) } ?: DefaultChannel.Other
    }

    fun getChannelWithId(id: String): BaseChannel? {
        return notificationChannels.firstOrNull { it.identifier == id }
    }

    fun getChannelGroupWithId(id: String): BaseChannelGroup? {
        return notificationChannelsGroups.firstOrNull { it.id == id }
    }

    fun removeNotificationChannelsAndGroups(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        for (group in notificationManager.notificationChannelGroups) {
            notificationManager.deleteNotificationChannelGroup(group.id)
        }

        for (channel in notificationManager.notificationChannels) {
            notificationManager.deleteNotificationChannel(channel.id)
        }
    }

    fun removeOldNotificationChannelsAndGroups(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        for (group in notificationManager.notificationChannelGroups) {
            val channelGroup = getChannelGroupWithId(group.id)
            if (channelGroup == null) {
                notificationManager.deleteNotificationChannelGroup(group.id)
            }
        }

        // DefaultChannel.Other is only found here if it was included in notificationChannels.
        // Otherwise its system channel is deleted too.
        for (channel in notificationManager.notificationChannels) {
            val oldChannel = getChannelWithId(channel.id)
            if (oldChannel == null) {
                notificationManager.deleteNotificationChannel(channel.id)
            }
        }
    }
}
