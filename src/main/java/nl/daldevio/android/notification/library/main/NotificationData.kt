/*
 * Pairs a device identifier with an array of notification strings.
 */
package nl.daldevio.android.notification.library.main

class NotificationData(
    val deviceIdentifier: String,
    val notifications: Array<String>
)
