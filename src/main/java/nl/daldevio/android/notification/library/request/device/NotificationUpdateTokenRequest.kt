/*
 * Builds a POST that sends a device's push token. The URL is formed from the project, app and
 * device identifiers, and the body is a small JSON object that names the device and carries the
 * token.
 */
package nl.daldevio.android.notification.library.request.device

import android.util.Log

import com.android.volley.Response

import nl.daldevio.android.notification.library.request.base.BaseNotificationRequest
import nl.daldevio.android.notification.library.request.base.NotificationManagerConnection

import org.json.JSONException
import org.json.JSONObject

class NotificationUpdateTokenRequest(
    connection: NotificationManagerConnection,
    private val projectId: String,
    private val deviceId: String,
    private val deviceName: String,
    private val appId: String,
    private val token: String,
    listener: Response.Listener<Any>,
    errorListener: Response.ErrorListener
) : BaseNotificationRequest<Any>(connection, Method.POST, Any::class.java, "", listener, errorListener) {

    companion object {

        private val TAG = NotificationUpdateTokenRequest::class.java.simpleName
    }

    init {
        // Reading url calls the getUrl override below, so the full registry path is logged when
        // the request is created.
        Log.d(TAG, "" + url)
    }

    override fun getUrl(): String {
        return super.getBaseUrl() + "registry/" + projectId + "/" + appId + "/" + deviceId
    }

    override fun getBody(): ByteArray? {
        val obj = JSONObject()
        try {
            obj.put("protocol", "android")
            obj.put("name", deviceName)
            obj.put("token", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // If a put throws, the exception is only printed, and the object is still sent with
        // whatever fields were set before it.
        return obj.toString().toByteArray(Charsets.UTF_8)
    }
}
