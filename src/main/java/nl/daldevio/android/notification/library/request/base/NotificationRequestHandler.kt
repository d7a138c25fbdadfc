/*
 * Acts as one shared entry point that turns notification operations into request objects and hands
 * them to a cloud request queue. Each public method builds one request from the given connection
 * and identifiers, enqueues it and returns at once. The outcome arrives later through the supplied
 * listener or error listener. No state is kept between calls apart from the queue references,
 * which are fetched from CloudConnection when the object is first used.
 */
package nl.daldevio.android.notification.library.request.base

import com.android.volley.Response

import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.base.CloudRequestQueue
import nl.daldevio.android.notification.library.request.account.EditNotificationsRequest
import nl.daldevio.android.notification.library.request.account.NotificationAccountSettingsRequest
import nl.daldevio.android.notification.library.request.account.NotificationDeleteAccountDataRequest
import nl.daldevio.android.notification.library.request.appliance.GetNotificationSettingsRequest
import nl.daldevio.android.notification.library.request.appliance.NotificationsSettingsResponse
import nl.daldevio.android.notification.library.request.device.NotificationDeleteDeviceRequest
import nl.daldevio.android.notification.library.request.device.NotificationUpdateTokenRequest

object NotificationRequestHandler {

    /**
     * Obtained once, when the object is initialised; every method below enqueues onto this queue.
     */
    private var queue: CloudRequestQueue = CloudConnection.getRequestQueue()
    private var secondaryQueue: CloudRequestQueue = CloudConnection.getSecondaryRequestQueue()

    fun registerDevice(
        connection: NotificationManagerConnection,
        projectId: String,
        appId: String,
        deviceId: String,
        deviceName: String,
        token: String,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener,
    ) {
        // Arguments follow the constructor's order (projectId, deviceId, deviceName, appId,
        // token), which differs from this method's parameter order. Because all of them are
        // strings, a swap would still compile but produce a wrong URL or body.
        val updateTokenRequest = NotificationUpdateTokenRequest(
            connection,
            projectId,
            deviceId,
            deviceName,
            appId,
            token,
            listener,
            errorListener
        )
        queue.addToRequestQueue(updateTokenRequest)
    }

    fun deleteAccountData(
        connection: NotificationManagerConnection,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        val deleteAccountDataRequest = NotificationDeleteAccountDataRequest(
            connection,
            listener,
            errorListener
        )

        queue.addToRequestQueue(deleteAccountDataRequest)
    }

    fun deleteDeviceForApp(
        connection: NotificationManagerConnection,
        projectId: String,
        appId: String,
        deviceId: String,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        // The constructor takes deviceId before appId, the reverse of this method's parameters,
        // though the resulting URL still ends in projectId/appId/deviceId.
        val deleteDeviceRequest = NotificationDeleteDeviceRequest(
            connection,
            projectId,
            deviceId,
            appId,
            listener,
            errorListener
        )
        queue.addToRequestQueue(deleteDeviceRequest)
    }

    fun editEnabledNotifications(
        connection: NotificationManagerConnection,
        projectId: String,
        appId: String,
        applianceIdentifier: String,
        enabledTypes: Array<String>,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        // enabledTypes goes second, ahead of the identifiers, to match the request's constructor.
        val request = EditNotificationsRequest(
            connection,
            enabledTypes,
            projectId,
            appId,
            applianceIdentifier,
            listener,
            errorListener
        )
        queue.addToRequestQueue(request)
    }

    fun getNotificationSettings(
        connection: NotificationManagerConnection,
        listener: Response.Listener<Any>,
        errorListener: Response.ErrorListener
    ) {
        // Unlike the appliance variant below, no project, app or appliance identifiers are passed;
        // only the connection's credentials shape this request.
        val request = NotificationAccountSettingsRequest(
            connection,
            listener,
            errorListener
        )
        queue.addToRequestQueue(request)
    }

    fun getNotificationSettingsForAppliance(
        connection: NotificationManagerConnection,
        projectId: String,
        appId: String,
        applianceIdentifier: String,
        listener: Response.Listener<NotificationsSettingsResponse>,
        errorListener: Response.ErrorListener
    ) {
        // This is the only method whose listener is typed to a response class,
        // NotificationsSettingsResponse, instead of Any.
        val request = GetNotificationSettingsRequest(
            connection,
            projectId,
            appId,
            applianceIdentifier,
            listener,
            errorListener
        )
        queue.addToRequestQueue(request)
    }
}
