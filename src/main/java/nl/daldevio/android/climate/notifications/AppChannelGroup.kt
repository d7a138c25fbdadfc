/*
 * Declares the purifier and air cooler channel groups, each with a fixed id and a name resource;
 * the AppChannel entries refer to these as their group.
 */
package nl.daldevio.android.climate.notifications

import nl.daldevio.android.climate.R
import nl.daldevio.android.notifications.model.BaseChannelGroup

enum class AppChannelGroup : BaseChannelGroup {
    Purifier {
        override val id: String = "group_purifier"
        override val nameRes: Int = R.string.channel_group_purifier
    },

    AirCooler {
        override val id: String = "group_aircooler"
        override val nameRes: Int = R.string.channel_group_aircooler
    }
}
