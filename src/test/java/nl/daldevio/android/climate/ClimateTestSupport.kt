package nl.daldevio.android.climate

import android.os.Looper
import android.provider.Settings
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.data.ClimateDeviceDataSource
import nl.daldevio.android.climate.websocket.WebSocketService
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler
import nl.daldevio.android.link.library.easyonline.v1.gateway.response.EasyOnlineDevicesResponse
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.notification.library.main.HWNotificationManager
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.sha256Hex
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The manifest's App, started as Android starts it on a phone: the notification library's InitProvider (which
 * Robolectric does not create) first. It takes over the data source that WebSocketBroadcastReceiver keeps from the
 * process's first App ([receiverDataSource]), as the one App of a process has it: the screens read App's.
 */
class ClimateTestApp : App() {
    override fun onCreate() {
        // Every phone has an ANDROID_ID, which the notification library registers the phone under; Robolectric's has none.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "phone-of-ann")
        // Runs before super.onCreate because on a phone content providers start before
        // Application.onCreate. ANDROID_ID must be set before this call.
        HWNotificationManager.initialize(this)
        super.onCreate()
        // After super.onCreate, so it overwrites the data source App made there. Without it the
        // screens and the receiver would hold different ones.
        App::class.java.getDeclaredField("deviceDataSource").apply { isAccessible = true }.set(this, receiverDataSource())
    }
}

/**
 * The password goes to the server as is; the app's connection carries only its SHA-256 hex.
 */
const val EMAIL = "ann@example.com"
const val PASSWORD = "secret-of-ann"

/**
 * The stand-in with the library and the climate websocket pointed at it, holding Ann's account; the app (App)
 * is logged in to it as Ann.
 */
fun startClimateCloud(): StandInServer = startCloud().also { server ->
    WebSocketService.WEB_SOCKET_URL = "ws://${server.host}:${server.port}/ws"
    server.addAccount(EMAIL, "Ann", PASSWORD)
    // Hashed with sha256Hex to match what the app sends, as requestDevices below does too.
    App.getInstance().gatewayConnection = GatewayConnection(EMAIL, sha256Hex(PASSWORD), null, null, null, null)
}

/** A climate device of [account] in the stand-in, with its firmware version and state (the app's JSON names). */
fun StandInServer.addClimateDevice(id: String, type: String, state: Map<String, Any>, account: String = EMAIL) {
    // A device already stored under the same id is replaced.
    this.state.devices[id] = StandInServer.obj("identifier" to id, "device" to id, "type" to type, "name" to "My $type",
        "online" to true, "model" to "$type-1", "version" to "2.15", "account" to account, "state" to state)
}

/** The account's device list, as the app asks the cloud for it. */
fun requestDevices(): EasyOnlineDevicesResponse {
    var devices: EasyOnlineDevicesResponse? = null
    EasyOnlineRequestHandler.requestDevices(EMAIL, sha256Hex(PASSWORD), { devices = it }, { throw AssertionError(it) })
    // Returns only once the success listener has set devices, so the !! below cannot fail.
    awaitUntil { devices != null }
    return devices!!
}

/**
 * The data source that App's WebSocketBroadcastReceiver keeps up to date: App's own, read when the receiver class
 * loads. Robolectric keeps that class loaded from test to test while each test makes a new App, so tests fill
 * this one.
 */
fun receiverDataSource(): ClimateDeviceDataSource =
    WebSocketBroadcastReceiver::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        .get(null) as ClimateDeviceDataSource

/**
 * The notification requests take the queue that was current when their handler was first used: in one app run the
 * only one, here an earlier test's, so it is handed this test's.
 */
fun useThisTestsNotificationQueue() = NotificationRequestHandler::class.java.getDeclaredField("queue")
    .apply { isAccessible = true }.set(NotificationRequestHandler, CloudConnection.getRequestQueue())

/** Answers the dialog on screen with its positive button (yes, retry) and runs what that sets off on the main thread. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
    // Runs the main-thread work the click posted, so its effects are done when this returns.
    shadowOf(Looper.getMainLooper()).idle()
}
