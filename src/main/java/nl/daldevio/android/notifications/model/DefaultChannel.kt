/*
 * Supplies the fallback channel, with no group and no lifetime limit, that
 * ChannelManager.getChannel returns when no registered channel lists the message type.
 */
package nl.daldevio.android.notifications.model

import nl.daldevio.android.notifications.R

enum class DefaultChannel : BaseChannel {
    Other {
        override val nameRes: Int
            get() = R.string.notification_channel_other
        override val descriptionRes: Int
            get() = R.string.notification_channel_other_description
        override val types: List<String>
            get() = listOf("other")
        override val group: BaseChannelGroup?
            get() = null
        override val identifier: String
            get() = "channel_other"
    },
}
