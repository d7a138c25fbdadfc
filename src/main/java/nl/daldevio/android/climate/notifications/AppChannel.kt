/*
 * Defines the app's two notification channels. Each channel has the message type keys it covers,
 * the group it belongs to, a fixed identifier and string resources for its name and description.
 * AppFirebaseMessagingService compares a message's channelId against these identifiers to choose
 * what a tap does.
 */
package nl.daldevio.android.climate.notifications

import nl.daldevio.android.climate.R
import nl.daldevio.android.notifications.model.BaseChannel
import nl.daldevio.android.notifications.model.BaseChannelGroup

enum class AppChannel : BaseChannel {
    PurifierReplaceFilter {
        // Because types is a getter, each read builds a new list; this channel covers two
        // filter-related type keys.
        override val types: List<String>
            get() = listOf(
                    "airpurifier_filter_low_title",
                    "airpurifier_filter_check_title"
            )
        override val group: BaseChannelGroup
            get() = AppChannelGroup.Purifier
        // The identifier must stay unique across entries, since a channel is matched to a message
        // by this string alone.
        override val identifier: String = "channel_purifier_replace_filter"
        override val nameRes: Int = R.string.channel_purifier_replace_filter_state
        override val descriptionRes: Int = R.string.channel_purifier_replace_filter_state_description

        // Gives null for any type, so no per-type value is set for this channel.
        override fun ttl(type: String): Long? = null
    },

    AirCoolerNoWater {
        override val types: List<String>
            get() = listOf(
                    "aircooler_no_water_title"
            )
        override val group: BaseChannelGroup
            get() = AppChannelGroup.AirCooler
        override val identifier: String = "channel_aircooler_no_water"
        override val nameRes: Int = R.string.channel_aircooler_no_water
        override val descriptionRes: Int = R.string.channel_aircooler_no_water_description

        override fun ttl(type: String): Long? = null
    }
}
