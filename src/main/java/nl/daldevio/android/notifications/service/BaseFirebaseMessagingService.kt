package nl.daldevio.android.notifications.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Random
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.shared.util.classExists

abstract class BaseFirebaseMessagingService : FirebaseMessagingService() {

    // -------------------------------------
    // region Overriding
    override fun onNewToken(token: String) { /* Do nothing overriding */ }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Every payload goes through the same path; expired and silent handling happen in
        // showNotification.
        showNotification(buildNotificationMessage(remoteMessage))
    }
    // endregion

    // -------------------------------------
    // region Constructing objects
    open fun buildNotificationMessage(message: RemoteMessage) = BaseAppRemoteMessage(message, Random().nextInt(999999))
    // endregion

    // -------------------------------------
    // region Implementation
    open fun showNotification(message: BaseAppRemoteMessage) {
        Log.d(TAG, "Received notification " + message.message.data)
        // Dropped before any channel is created or notification built.
        if (message.isExpired) {
            Log.d(TAG, "Ignoring notification '" + message.messageIdentifier + "' due to old age.")
            return
        }

        val context = AppContext.appContext
        val builder = NotificationCompat.Builder(context, message.channelId)

        // Request code is the notification identifier so each notification has its own intent;
        // with FLAG_ONE_SHOT the intent can be used only once.
        builder.setContentIntent(PendingIntent.getActivity(
                context,
                message.notificationIdentifier,
                clickIntent(message, context),
                PendingIntent.FLAG_ONE_SHOT
        ))
        builder.setSmallIcon(smallIcon(message, context))

        accentColor(message, context)?.let {
            builder.color = ContextCompat.getColor(context, it)
        }
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        builder.priority = NotificationCompat.PRIORITY_DEFAULT
        builder.setAutoCancel(true)

        // Runs after the defaults so subclasses can override title, text and style.
        message.fillBuilder(builder, this)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O; the channel is created before notify so the id in
        // the builder resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = message.getChannel(this)
            // The group must be registered before a channel may reference it.
            message.getChannelGroup(context)?.let {
                notificationManager.createNotificationChannelGroup(it)
                channel.group = it.id
            }
            notificationManager.createNotificationChannel(channel)
        }
        // Silent messages still create or update their channel but show nothing.
        if (!message.isSilent) {
            try {
                Log.d(TAG, "Showing notification " + message.notificationIdentifier)
                notificationManager.notify(message.notificationIdentifier, builder.build())
            } catch (e: Throwable) {
                e.printStackTrace()
                if (classExists("com.google.firebase.crashlytics.FirebaseCrashlytics")) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }
    // endregion

    // -------------------------------------
    // region Abstractions
    /**
     * Builds the notification icon for the notification of [message]. Return value specifies the
     * resource identifier of the included drawable.
     */
    @DrawableRes
    abstract fun smallIcon(message: BaseAppRemoteMessage, context: Context): Int
    /**
     * Builds the color of the notification of [message]. Return value specifies the resource
     * identifier of the color, or null to keep the default color.
     */
    @ColorRes
    abstract fun accentColor(message: BaseAppRemoteMessage, context: Context): Int?

    /**
     * Returns the [Intent] that should be started when the notification of [message] is being clicked
     */
    abstract fun clickIntent(message: BaseAppRemoteMessage, context: Context): Intent
    // endregion

    companion object {
        private const val TAG = "BaseFirebaseMessagingService"
    }
}
