/*
 * Starts the app from its launcher in Robolectric against a local server and follows it as a user
 * would. The tests cover first-run account setup, and the home pager for a returning user with
 * several devices. They also cover revisiting pages, a failed online check with its retry, and the
 * animation download. Each test adds accounts and devices on the server, and where needed stores
 * login settings before launch.
 */
package nl.daldevio.android.climate.main

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.control.fan.main.FanControlFragment
import nl.daldevio.android.climate.control.purifier.main.PurifierControlFragment
import nl.daldevio.android.climate.home.DevicePageAdapter
import nl.daldevio.android.climate.home.HomeActivity
import nl.daldevio.android.climate.select.adapter.ClimateSelectViewHolder
import nl.daldevio.android.climate.setup.user.activity.UserSetupFlowActivity
import nl.daldevio.android.climate.ui.pager.VerticalViewPager
import nl.daldevio.android.climate.util.Utils
import nl.daldevio.android.climate.websocket.receiver.WebSocketBroadcastReceiver
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.climate.device.types.Heater
import nl.daldevio.android.link.library.startCloud
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The app from its launcher, as a user goes, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class MainActivityTest {
    /**
     * Started for each test and shut down by stop after it.
     */
    private val server: StandInServer = startCloud().pointHostsHere()
    private val host = AppHost()

    @After
    fun stop() = server.shutdown()

    /**
     * The simple class name of the last activity the app asked to start, such as
     * DeviceSetupFlowActivity.
     */
    private fun startedLast() = host.started.last().component!!.className.substringAfterLast('.')
    /** An account logged in earlier, as the password page leaves it. */
    private fun loggedIn(email: String, password: String) {
        // Stores the email and the password's SHA-256 hex in the settings, the same hash the
        // connection below is built with.
        App.getInstance().settings.apply { username = email; hashedPassword = sha256Hex(password); storeSettings() }
        App.getInstance().gatewayConnection = GatewayConnection(email, sha256Hex(password), null, null, null)
    }

    @Test
    fun firstStartCreatesTheAccountAndOpensDeviceSetup() {
        // With no account stored, launch ends in the user setup flow.
        host.launch().runUntil { host.top is UserSetupFlowActivity }
        /** The view [id] of the page on top of the account setup. */
        fun <T : View> page(id: Int): T? = host.top.findViewById<ViewGroup>(R.id.fragment_container).let { it.getChildAt(it.childCount - 1)?.findViewById(id) }
        // The first page takes the email. After the option button, the next page reuses the
        // emailTextSetup id for the name.
        host.top.findViewById<EditText>(R.id.emailTextSetup).setText("anna@example.org")
        host.top.findViewById<Button>(R.id.buttonSetupOption).performClick()
        host.runUntil { page<TextView>(R.id.informTextSetup) != null }
        page<EditText>(R.id.emailTextSetup)!!.setText("Anna")
        page<Button>(R.id.buttonSetup)!!.performClick()
        // Waits for the page naming the email; by then the server has created the account with the
        // given name.
        host.runUntil { page<TextView>(R.id.descriptionSetup)?.text?.contains("anna@example.org") == true }
        assertEquals("Anna", server.state.accounts.getValue("anna@example.org").path("name").asText())

        page<Button>(R.id.buttonSetup)!!.performClick()
        // Continuing past the account page moves on to device setup.
        host.runUntil { startedLast() == "DeviceSetupFlowActivity" }
    }

    @Test
    fun returningUserGetsAPagePerDeviceWithTheSavedOneSelected() {
        server.addAccount("ben@example.org", "Ben", "secret")
        // Added as fan, dehumidifier, heater, purifier, but the pager lists them by identifier,
        // which puts the saved fan at index 1.
        server.addClimateDevice("climate/fan1", "fan", mapOf("powerOn" to true, "mode" to "Natural", "speed" to "High"), "ben@example.org")
        server.addClimateDevice("climate/dehumidifier1", "dehumidifier", mapOf("powerOn" to false, "mode" to "Laundry"), "ben@example.org")
        server.addClimateDevice("climate/heater1", "heater", mapOf("powerOn" to false, "mode" to "Low", "targetTemperature" to 20, "lock" to false), "ben@example.org")
        server.addClimateDevice("climate/purifier1", "purifier", mapOf("powerOn" to true, "mode" to "Auto"), "ben@example.org")
        loggedIn("ben@example.org", "secret")
        // The saved name differs from the server's, so the wait below shows the settings take the
        // name from the server.
        App.getInstance().settings.apply { gatewayIdentifier = "climate/fan1"; name = "Benjamin"; storeSettings() }

        host.launch().runUntil { host.top is HomeActivity }
        val pager = host.top.findViewById<VerticalViewPager>(R.id.viewPager)
        val adapter = pager.adapter as DevicePageAdapter
        host.runUntil { App.getInstance().settings.name == "Ben" }
        assertEquals(listOf("climate/dehumidifier1", "climate/fan1", "climate/heater1", "climate/purifier1"), adapter.devices.map { it.identifier })
        assertEquals(1, pager.currentItem)
        assertTrue(adapter.getRegisteredFragment(1) is FanControlFragment)

        // Another phone changes the heater meanwhile; picked in the Devices dialog, its page shows its state now.
        host.runUntil { App.getInstance().deviceDataSource.getDevice("climate/heater1").state != null }
        // The heater starts off, in Low, unlocked and at 20. The patch changes all four values,
        // and the heater page below must show the new ones.
        anotherPhonePatches("ben@example.org", "climate/heater1", """[{"op":"replace","path":"/state/powerOn","value":true},
            {"op":"replace","path":"/state/mode","value":"High"},{"op":"replace","path":"/state/lock","value":true},
            {"op":"replace","path":"/state/targetTemperature","value":25}]""")
        host.runUntil { (App.getInstance().deviceDataSource.getDevice("climate/heater1") as Heater).state.targetTemperature == 25 }
        host.top.findViewById<View>(R.id.selectButton).performClick()
        // The devices dialog is a platform fragment tagged with the activity's name; its view
        // exists once the dialog is shown.
        @Suppress("DEPRECATION") fun dialog() = host.top.fragmentManager.findFragmentByTag("HomeActivity")?.view
        host.runUntil { dialog() != null }
        val rows = dialog()!!.findViewById<RecyclerView>(R.id.climateList)
        Thread.sleep(450)
        (rows.findViewHolderForAdapterPosition(2) as ClimateSelectViewHolder).parent.performClick()
        // Picking the third row, the heater, moves the pager straight to index 2.
        assertEquals(2, pager.currentItem)
        val heater = adapter.getRegisteredFragment(2).requireView()
        val bar = heater.findViewById<ButtonBar>(R.id.buttonBar)
        host.runUntil { heater.findViewById<SwitchableCircularSeekbar>(R.id.heaterSeekBar).getValue() == 25 }
        // The first text line of each of the first two bar buttons shows the patched mode and
        // lock.
        assertEquals(listOf("High", "Locked"), (0..1).map { (bar.getChildAt(it) as TextView).text.lines().first() })
        // Picking in the dialog also updates the app's selection and the saved identifier that
        // launch selects from.
        assertEquals("climate/heater1", App.getInstance().selectedDeviceIdentifier)
        assertEquals("climate/heater1", App.getInstance().settings.gatewayIdentifier)
    }

    @Test
    fun purifierPagesOpenAndHearEachBroadcastOnce() {
        server.addAccount("ben@example.org", "Ben", "secret")
        // The saved second purifier is at index 1; the first one is at 0.
        server.addClimateDevice("climate/purifier1", "purifier", mapOf("powerOn" to true, "mode" to "Auto"), "ben@example.org")
        server.addClimateDevice("climate/purifier2", "purifier", mapOf("powerOn" to false, "mode" to "Auto"), "ben@example.org")
        loggedIn("ben@example.org", "secret")
        App.getInstance().settings.apply { gatewayIdentifier = "climate/purifier2"; storeSettings() }

        host.launch().runUntil { host.top is HomeActivity }
        val pager = host.top.findViewById<VerticalViewPager>(R.id.viewPager)
        host.runUntil { App.getInstance().deviceDataSource.getDevice("climate/purifier2")?.state != null }
        assertTrue((pager.adapter as DevicePageAdapter).getRegisteredFragment(1) is PurifierControlFragment)

        // Paged to the first and back, each page still shows one toast when the connection comes up.
        pager.setCurrentItem(0, false)
        pager.setCurrentItem(1, false)
        // Clears the toasts shown during start-up, so only those from this broadcast are counted.
        ShadowToast.reset()
        LocalBroadcastManager.getInstance(host.top).sendBroadcastSync(Intent(WebSocketBroadcastReceiver.ACTION_CONNECTED))
        // Two purifier pages show one toast each. A page still registered from an earlier visit
        // would show extra toasts and raise the count.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    /** Another phone of [email] sends [patch] for [id] over the websocket, as the app sends its own. */
    private fun anotherPhonePatches(email: String, id: String, patch: String) {
        // Makes the server accept this token for the same account, as a second logged-in phone.
        server.state.tokens["other-phone"] = email
        // Messages arrive on OkHttp's thread; the queue hands them to the test thread.
        val answers = LinkedBlockingQueue<String>()
        val socket = OkHttpClient().newWebSocket(Request.Builder().url("ws://${server.host}:${server.port}/ws").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { answers += text } })
        socket.send("""{"type":"hello","message_id":1,"token":"other-phone","compatibility":2}""")
        socket.send("""{"type":"json_patch","message_id":2,"device":"$id","patch":$patch}""")
        // One answer for hello and one for the patch, each with status 200 and each within five
        // seconds.
        repeat(2) { assertTrue(answers.poll(5, TimeUnit.SECONDS)!!.contains("\"status\":200")) }
        // 1000 is the WebSocket normal closure code.
        socket.close(1000, null)
    }

    @Test
    fun withoutConnectionTheErrorDialogsRetryBootsAgain() {
        server.addAccount("ben@example.org", "Ben", "secret")
        loggedIn("ben@example.org", "secret")
        // The socket closes once its free port is read, so the online check finds nothing
        // listening there and fails.
        Utils.onlineCheckPort = ServerSocket(0).use { it.localPort }

        // Launch stops at the no-connection error dialog.
        host.launch().runUntil { host.dialog != null }
        val dialog = host.dialog as MaterialDialog
        assertTrue(host.screenText().contains("No internet connection"))

        // Pointing the check at the server makes the retry succeed. This account has no devices,
        // so the boot ends in device setup.
        Utils.onlineCheckPort = server.port
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        host.runUntil { server.requests.any { it.path == "/cloud/devices" } }
        host.runUntil { startedLast() == "DeviceSetupFlowActivity" }
    }

    @Test
    fun aNewerAnimationIsDownloadedAndUnzipped() {
        // The server offers this animation version, and launch downloads it as a zip.
        server.state.animationVersion = "0.4.0"
        host.launch()
        val animation = File(RuntimeEnvironment.getApplication().filesDir, "animation/index.html")
        host.runUntil { animation.exists() }
        assertTrue(App.hasAnimationFile())
        assertTrue(animation.readText().contains("0.4.0"))
        // The zip is deleted once it has been unpacked into the animation folder.
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "climate_animation.zip").exists())
    }
}
