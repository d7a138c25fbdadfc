/*
 * Sends a DELETE to baseUrl plus "settings", the same path the account settings GET uses. The raw
 * body is logged under "AccountDataDelete", and parsing into Any is passed on to
 * BaseNotificationRequest.
 */
package nl.daldevio.android.notification.library.request.account

import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response

import kotlin.text.Charsets

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection

internal class NotificationDeleteAccountDataRequest (gatewayConnection: NotificationManagerConnection, listener: Response.Listener<Any>, errorListener: Response.ErrorListener) : BaseNotificationRequest<Any>(gatewayConnection, Request.Method.DELETE, Any::class.java ,"", listener, errorListener) {
    override fun getUrl(): String {
        return super.baseUrl + "settings"
    }
    /**
     * The body is decoded only for the debug log; the response goes to the base class unchanged.
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<Any> {
        val body: String? = response?.data?.let { String(it, Charsets.UTF_8) }
        Log.d("AccountDataDelete", body + "")
        return super.parseNetworkResponse(response)
    }
}
