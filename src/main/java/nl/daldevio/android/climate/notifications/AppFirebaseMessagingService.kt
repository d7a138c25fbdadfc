/*
 * Supplies the app-specific parts of incoming push notifications to the shared messaging base: the
 * intent a tap fires, the accent color and the small icon. Every tap opens MainActivity, and a
 * message on the purifier filter channel also carries a flag extra.
 */
package nl.daldevio.android.climate.notifications

import android.content.Context
import android.content.Intent

import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.main.MainActivity
import nl.daldevio.android.notifications.service.BaseAppRemoteMessage
import nl.daldevio.android.notifications.service.BaseFirebaseMessagingService

class AppFirebaseMessagingService : BaseFirebaseMessagingService() {

    override fun clickIntent(message: BaseAppRemoteMessage, context: Context): Intent {

        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP closes any activities that sit above an existing MainActivity in the task,
            // so the tap does not stack them.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Only the filter channel has a branch: its tap opens the filter shop once home shows.
        when (message.channelId) {
            AppChannel.PurifierReplaceFilter.identifier -> {
                intent.putExtra(MainActivity.NOTIFICATIONS_OPEN_SHOP_PURIFIER, true)
            }
        }

        return intent
    }

    override fun accentColor(message: BaseAppRemoteMessage, context: Context): Int? {
        return R.color.colorAccent
    }

    override fun smallIcon(message: BaseAppRemoteMessage, context: Context): Int {
        return R.drawable.ic_climate_devices
    }
}
