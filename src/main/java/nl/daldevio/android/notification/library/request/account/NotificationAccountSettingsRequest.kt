/*
 * Sends a GET to baseUrl plus "settings" and logs the raw response body as UTF-8 text. Parsing
 * into Any is left to BaseNotificationRequest, which gets the response unchanged.
 */
package nl.daldevio.android.notification.library.request.account

import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response

import kotlin.text.Charsets

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection

internal class NotificationAccountSettingsRequest (gatewayConnection: NotificationManagerConnection, listener: Response.Listener<Any>, errorListener: Response.ErrorListener) : BaseNotificationRequest<Any>(gatewayConnection, Request.Method.GET, Any::class.java, "", listener, errorListener) {
    override fun getUrl(): String {
        return super.baseUrl + "settings"
    }
    override fun parseNetworkResponse(response: NetworkResponse?): Response<Any> {
        // A null response or null data gives a null body, and the log line then shows "null"
        // because of the + "" concatenation.
        val body: String? = response?.data?.let { String(it, Charsets.UTF_8) }
        Log.d("AccountSettingsRequest", body + "")
        return super.parseNetworkResponse(response)
    }
}
