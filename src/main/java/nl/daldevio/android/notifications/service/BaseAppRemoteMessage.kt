/*
 * Wraps a received Firebase message with a notification number and turns its data into Android
 * notification text and channel objects. The channel is resolved lazily through ChannelManager
 * from the title localization key, so channels must be registered before any channel-dependent
 * member is first read. Text comes from string resources named in the data, formatted with the
 * matching argument entries, and falls back to the raw key on any failure. getChannel and
 * getChannelGroup build platform channel objects from the resolved channel's resources.
 */
package nl.daldevio.android.notifications.service

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import nl.daldevio.android.notifications.model.BaseChannel
import nl.daldevio.android.notifications.model.BaseChannelGroup
import nl.daldevio.android.shared.util.classExists

open class BaseAppRemoteMessage(val message: RemoteMessage, val notificationIdentifier: Int) {
    /**
     * Cached after the first read, so changing ChannelManager's channels later does not affect
     * this message.
     */
    protected val channel: BaseChannel by lazy {
        val key = getDataString(DataKey.Title.value)
        return@lazy ChannelManager.getChannel(key)
    }

    /**
     * A missing key yields the text "null", not Kotlin null, because toString is called on the
     * nullable value.
     */
    fun getDataString(key: String) = message.data[key].toString()

    val messageIdentifier: String
        get() = getDataString(DataKey.Title.value)

    val isSilent: Boolean
        get() = getDataString(DataKey.Silent.value) == "1"

    val isExpired: Boolean
        get() {
            // Channels without a lifetime for this identifier never expire. Example: a ttl of
            // 60000 and a message sent 90000 ms ago gives 90000 > 60000, so it is expired.
            val ttl = channel.ttl(messageIdentifier) ?: return false
            return Calendar.getInstance().timeInMillis - message.sentTime > ttl
        }

    val channelId: String
        get() = channel.identifier

    open fun fillBuilder(builder: NotificationCompat.Builder, context: Context) {
        builder.setContentTitle(buildTitleString(context))
        val contentText = buildContentString(context)
        builder.setContentText(contentText)
        // The same content text fills both the collapsed line and the expanded big-text style.
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
    }

    open fun buildTitleString(context: Context): String? {
        return buildString(context, DataKey.Title, DataKey.TitleArgs)
    }

    open fun buildContentString(context: Context): String? {
        return buildString(context, DataKey.Message, DataKey.MessageArgs)
    }

    /**
     * The data value under messageKey is a string resource name in the app's own package. If it is
     * not found, getIdentifier returns 0, getString then throws, and the catch returns the raw
     * key.
     */
    protected fun buildString(context: Context, messageKey: DataKey, argKey: DataKey): String? {
        try {
            val identifier = context.resources.getIdentifier(
                    message.data[messageKey.value],
                    "string",
                    context.packageName)
            // Collects every value whose key starts with the argument prefix. They are taken in
            // the data map's iteration order, with no sorting by key suffix.
            val titleArgs = message.data.entries
                    .filter { it.key.startsWith(argKey.value) }
                    .associate { it.key to it.value }
                    .values.toTypedArray()

            return if (titleArgs.isEmpty()) {
                context.getString(identifier)
            } else {
                context.getString(identifier, *titleArgs)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Crashlytics is only called when its class is present at runtime.
            if (classExists("com.google.firebase.crashlytics.FirebaseCrashlytics")) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            // Fall back to the raw localization key
            return message.data[messageKey.value]
        }
    }

    /**
     * Always builds a high-importance channel with the default notification sound.
     */
    fun getChannel(context: Context): NotificationChannel {
        val messageChannelId = channel.identifier
        val name = context.getString(channel.nameRes)
        val importance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(messageChannelId, name, importance)
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build())
        // The local val shadows the property, so this.channel is needed to reach the resolved
        // channel's description resource.
        channel.description = context.getString(this.channel.descriptionRes)

        return channel
    }

    fun getChannelGroup(context: Context): NotificationChannelGroup? {
        val channelGroup = this.channel.group
        return if (channelGroup != null) {
            return NotificationChannelGroup(channelGroup.id, context.getString(channelGroup.nameRes))
        } else {
            null
        }
    }

    /**
     * The two argument entries are key prefixes matched by buildString, not exact keys.
     */
    protected enum class DataKey(val value: String) {
        Title("title-loc-key"),
        TitleArgs("title-loc-arg"),
        Message("loc-key"),
        MessageArgs("loc-arg"),
        Silent("silent")
    }
}
