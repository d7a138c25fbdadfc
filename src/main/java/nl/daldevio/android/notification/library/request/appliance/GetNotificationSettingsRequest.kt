/*
 * Fetches the notification settings of one project, app and appliance with a GET. The base request
 * maps the reply into NotificationsSettingsResponse and passes it to the listener.
 */
package nl.daldevio.android.notification.library.request.appliance

import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection

internal class GetNotificationSettingsRequest (gatewayConnection: NotificationManagerConnection, var projectId: String, var appId: String, var applianceIdentifier: String,  listener: Response.Listener<NotificationsSettingsResponse>, errorListener: Response.ErrorListener) : BaseNotificationRequest<NotificationsSettingsResponse>(gatewayConnection, Request.Method.GET, NotificationsSettingsResponse::class.java, "", listener, errorListener) {

    override fun getUrl(): String {
        // Builds on super.getUrl() rather than baseUrl. For projectId "p", appId "a" and
        // identifier "x" it appends "settings/p/a/x". The values are not URL-encoded, so a "/"
        // inside one adds a path segment.
        return super.getUrl() + "settings/" + projectId + "/" + appId + "/" + applianceIdentifier
    }
    override fun parseNetworkResponse(response: NetworkResponse?): Response<NotificationsSettingsResponse> {
        // Logs the whole response object with an empty tag before normal parsing.
        Log.d("", "" + response)
        return super.parseNetworkResponse(response)
    }
}
