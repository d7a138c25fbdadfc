/*
 * Describes a notification channel: name and description resources, accepted message types,
 * optional group, identifier and optional per-type lifetime.
 */
package nl.daldevio.android.notifications.model

interface BaseChannel {
    val nameRes: Int
    val descriptionRes: Int
    val types: List<String>
    val group: BaseChannelGroup?
    val identifier: String

    fun ttl(type: String): Long? {
        return null
    }
}
