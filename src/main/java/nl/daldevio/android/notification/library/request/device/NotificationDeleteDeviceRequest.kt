/*
 * Builds a DELETE request addressed by project, app and device identifiers, using the same path
 * that NotificationUpdateTokenRequest posts to.
 */
package nl.daldevio.android.notification.library.request.device

import com.android.volley.Response

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection

class NotificationDeleteDeviceRequest(
    connection: NotificationManagerConnection,
    private val projectId: String,
    private val deviceId: String,
    private val appId: String,
    listener: Response.Listener<Any>,
    errorListener: Response.ErrorListener
) : BaseNotificationRequest<Any>(
    connection,
    Method.DELETE,
    Any::class.java,
    "",
    listener,
    errorListener
) {

    override fun getUrl(): String {
        // For projectId "p", appId "a" and deviceId "d", this yields the base URL followed by
        // "registry/p/a/d".
        return super.getBaseUrl() + "registry/" + projectId + "/" + appId + "/" + deviceId
    }
}
