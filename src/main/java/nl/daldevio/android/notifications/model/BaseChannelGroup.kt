/*
 * Describes a notification channel group by its name resource and identifier.
 */
package nl.daldevio.android.notifications.model

interface BaseChannelGroup {
    val nameRes: Int
    val id: String
}
