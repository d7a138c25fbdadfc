/*
 * Walks the device setup flow page by page against a StandInServer, with the add_my_climate_device
 * extra set on DeviceSetupFlowActivity. The test plays the phone's Wi-Fi, location and permissions
 * through Robolectric shadows. Each test starts logged in on HomeNet with the configuration
 * service bound. Some tests step from the type list through to completion, while others set the
 * activity's fields directly and load one page with loadDeviceSetupPage. The current page is
 * whichever fragment fills fragment_container. await advances the main looper and real time
 * together until a condition holds, so replies from the server's threads get through. Assertions
 * read the server's state: devices, their account, name and version, and the requests it saw.
 */
package nl.daldevio.android.climate.setup.device

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.setup.device.activity.DeviceSetupFlowActivity
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowAddNameFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowCompleteFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowConnectWifiFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowLocationServicesFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowPairingFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowPasswordWifiFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowSelectNetworkFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowSelectTypeFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowStartFragment
import nl.daldevio.android.climate.setup.device.fragment.DeviceSetupFlowUpdateFragment
import nl.daldevio.android.climate.wifi.ClimateWifiConfigurationService
import nl.daldevio.android.link.library.addAccount
import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.link.library.base.connection.GatewayConnection
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.easyonline.v1.base.EasyOnlineRequestHandler
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.StandInServer.Companion.obj
import nl.daldevio.android.standin.pointHostsHere
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowScanResult

/**
 * The device setup as MainActivity opens it, against the stand-in (the cloud and the device's setup API), with
 * Robolectric's Wi-Fi, location and permission shadows as the phone's radio, played by the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class DeviceSetupFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server and applies pointHostsHere to it; tearDown shuts it
     * down.
     */
    private val server = StandInServer().start().pointHostsHere()
    /**
     * The shadow WifiManager: the test sets scan results and connection info on it and reads back
     * the network the app enables.
     */
    private val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
    /**
     * Kept so that a test can pause and resume the activity.
     */
    private lateinit var controller: ActivityController<DeviceSetupFlowActivity>
    private lateinit var activity: DeviceSetupFlowActivity

    @Before
    fun setUp() {
        // The account exists on the server and is both the current gateway connection and the
        // stored login, so the app finds it in either place.
        server.addAccount(EMAIL, "Ann", PASSWORD)
        App.getInstance().gatewayConnection = GatewayConnection(EMAIL, sha256Hex(PASSWORD), null, null, null, null)
        App.getInstance().settings.apply { username = EMAIL; hashedPassword = sha256Hex(PASSWORD) }.storeSettings()
        // Joined before the activity is built, so the flow starts on the home network.
        joinWifi("HomeNet")
        // The system binds the activity to the configuration service.
        val service = Robolectric.setupService(ClimateWifiConfigurationService::class.java)
        // bindService for this component now returns the binder of a service built by Robolectric,
        // so the activity works with the service's own code.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ClimateWifiConfigurationService::class.java), service.onBind(null))
        // setup() takes the activity through create, start and resume, with add_my_climate_device
        // set to true.
        controller = Robolectric.buildActivity(DeviceSetupFlowActivity::class.java,
            Intent(app, DeviceSetupFlowActivity::class.java).putExtra("add_my_climate_device", true)).setup()
        activity = controller.get()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun addsAHeaterToTheAccountWithItsName() {
        // The device that the server's setup API plays: a heater with its MAC, firmware and state,
        // seeing one secured network, HomeNet, whose password is home-pass.
        server.state.setupDevice = obj("product_type" to "heater", "product_name" to "Heater", "mac_address" to "3c39e720ff01",
            "firmware_version" to "2.15", "secret" to "device-secret", "state" to mapOf("powerOn" to false, "targetTemperature" to 20),
            "networks" to listOf(obj("ssid" to "HomeNet", "strength" to 80, "secured" to true, "password" to "home-pass")))
        toThePairingPage()

        // Pairing: the service scans; the radio finds the setup network and joins it when asked.
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("HeaterSetup", "02:00:00:00:00:02", "[WPA2-PSK]", -40, 2412),
            ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412)))
        // The broadcast announces the new scan results; the test then waits until the app has
        // enabled a network.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        await { wifi.lastEnabledNetwork != null }
        // WifiConfiguration keeps SSIDs in double quotes, so the enabled network must be
        // HeaterSetup.
        assertEquals("\"HeaterSetup\"", wifi.getWifiConfiguration(wifi.lastEnabledNetwork.first).SSID)
        // Joining the setup network lets the flow move on to the list of networks.
        joinWifi("HeaterSetup")

        page<DeviceSetupFlowSelectNetworkFragment>()
        row(R.id.wifiList) { it.findViewById<TextView>(R.id.wifiNetworkName).text == "HomeNet" }.performClick()
        page<DeviceSetupFlowPasswordWifiFragment>().view!!.apply {
            findViewById<EditText>(R.id.passwordWifiSetup).setText("home-pass")
            findViewById<View>(R.id.buttonSetup).performClick()
        }
        // The phone leaves the device's network for the home network while the cloud links the device.
        joinWifi("HomeNet")

        page<DeviceSetupFlowAddNameFragment>().view!!.apply {
            findViewById<EditText>(R.id.emailTextSetup).setText("Living room")
            findViewById<View>(R.id.buttonSetup).performClick()
        }
        page<DeviceSetupFlowCompleteFragment>()
        // Exactly one device must now belong to the account. Its identifier is the type plus the
        // MAC from setupDevice, and it keeps the target temperature 20 from the device's state.
        val device = server.state.devices.values.single { it.path("account").asText() == EMAIL }
        assertEquals("heater/3c39e720ff01", device.path("identifier").asText())
        assertEquals("Living room", device.path("name").asText())
        assertEquals(20, device.path("state").path("targetTemperature").asInt())
    }

    @Test
    fun leftOnThePairingPageTheFlowStartsAgainOnASinglePage() {
        toThePairingPage()

        // Pausing and resuming during pairing must drop back to the type list. The count check
        // fails if a second fragment is left stacked in the container.
        controller.pause().resume()
        page<DeviceSetupFlowSelectTypeFragment>()
        await { activity.supportFragmentManager.fragments.count { it.id == R.id.fragment_container } == 1 }
    }

    @Test
    fun anEmptyOrTooLongWifiPasswordAndAnEmptyNameAreRefused() {
        // The pages are loaded directly with only the fields they need, skipping the earlier
        // steps.
        activity.deviceType = AuthGatewayTypeEnum.Heater
        activity.wifiNetworkName = "HomeNet"
        activity.loadDeviceSetupPage(DeviceSetupFlowPasswordWifiFragment())
        val passwordPage = page<DeviceSetupFlowPasswordWifiFragment>().view!!
        assertEquals(app.getString(R.string.dialog_title_invalid_password), submit(passwordPage, R.id.passwordWifiSetup, ""))
        // A 64-character password is refused as too long, and an empty one as invalid.
        assertEquals(app.getString(R.string.dialog_title_too_long_password), submit(passwordPage, R.id.passwordWifiSetup, "x".repeat(64)))

        activity.loadDeviceSetupPage(DeviceSetupFlowAddNameFragment())
        val namePage = page<DeviceSetupFlowAddNameFragment>().view!!
        assertEquals(app.getString(R.string.setup_device_add_name_empty_error), submit(namePage, R.id.emailTextSetup, ""))
        // Refused input must not lead to any /wifi/connect request or any PUT.
        assertTrue(server.requests.none { it.path == "/wifi/connect" || it.method == "PUT" })
    }

    @Test
    fun aSecondHeaterOnOldFirmwareGoesThroughTheUpdateWhichFailsWhileItIsOfflineAndCompletesOnline() {
        // The first heater, set up earlier, is on the account and selected.
        server.state.devices["heater/first"] = obj("identifier" to "heater/first", "device" to "heater/first", "type" to "heater",
            "name" to "Hall", "online" to true, "version" to "2.20", "account" to EMAIL)
        // The selected first heater is already on 2.20, while the new heater is offline on 2.12
        // and the latest heater firmware is 2.20. So naming the new heater must lead to the update
        // page.
        App.getInstance().deviceDataSource.addDevice(ClimateDevice<ClimateState>("heater/first", "Hall"))
        App.getInstance().setLastSelectedDevice(App.getInstance().deviceDataSource.getDevice("heater/first"))
        server.state.devices["heater/aa"] = obj("identifier" to "heater/aa", "device" to "heater/aa", "type" to "heater",
            "name" to "Heater", "online" to false, "version" to "2.12", "account" to EMAIL)
        server.state.latestFirmware["heater"] = "2.20"
        // The firmware API takes the account token the libraries hold (AppContext keeps the first provider a run
        // hands it, which in a suite may be an earlier test's).
        var token: String? = null
        // The token is fetched on its own thread so that runBlocking does not hold the test
        // thread, which must keep driving the looper in await. The server then maps that token to
        // the account.
        Thread { token = runBlocking { AppContext.tokenProvider.getToken(true) } }.start()
        await { token != null }
        server.state.tokens[token!!] = EMAIL
        // As the link step leaves it: the new heater in the data source and on the connection.
        App.getInstance().deviceDataSource.addDevice(ClimateDevice<ClimateState>("heater/aa", "Heater"))
        App.getInstance().gatewayConnection.apply { identifier = "heater/aa"; name = "Heater" }
        activity.deviceType = AuthGatewayTypeEnum.Heater
        activity.loadDeviceSetupPage(DeviceSetupFlowAddNameFragment())
        page<DeviceSetupFlowAddNameFragment>().view!!.findViewById<View>(R.id.buttonSetup).performClick()

        val updatePage = page<DeviceSetupFlowUpdateFragment>().view!!
        val title = updatePage.findViewById<TextView>(R.id.titleSetup)
        val button = updatePage.findViewById<TextView>(R.id.buttonSetup)
        // The install button shows only after the update page has settled; installing while the
        // device is offline must end on the failed title.
        await { button.isShown && button.text == app.getString(R.string.button_install) }
        button.performClick()
        await { title.text == app.getString(R.string.setup_device_updating_failed_title) }

        // Once the device is online, the retry must succeed. The server records 2.20, the new
        // heater becomes the selected one, and no request path names the first heater, whose
        // identifier would appear URL-encoded as heater%2Ffirst.
        server.state.devices.getValue("heater/aa").put("online", true)
        button.performClick()
        page<DeviceSetupFlowCompleteFragment>()
        assertEquals("2.20", server.state.devices.getValue("heater/aa").path("version").asText())
        assertEquals("heater/aa", App.getInstance().selectedDeviceIdentifier)
        assertTrue(server.requests.none { it.path!!.contains("heater%2Ffirst") })
    }

    @Test
    fun aHeaterOnAnOldThreePartFirmwareGoesToTheUpdate() {
        // An online heater on the three-part version 1.9.3 must still be sent to the update page.
        server.state.devices["heater/cc"] = obj("identifier" to "heater/cc", "device" to "heater/cc", "type" to "heater",
            "name" to "Heater", "online" to true, "version" to "1.9.3", "account" to EMAIL)
        App.getInstance().deviceDataSource.addDevice(ClimateDevice<ClimateState>("heater/cc", "Heater"))
        App.getInstance().gatewayConnection.apply { identifier = "heater/cc"; name = "Heater" }
        activity.deviceType = AuthGatewayTypeEnum.Heater
        activity.loadDeviceSetupPage(DeviceSetupFlowAddNameFragment())
        page<DeviceSetupFlowAddNameFragment>().view!!.findViewById<View>(R.id.buttonSetup).performClick()
        page<DeviceSetupFlowUpdateFragment>()
    }

    @Test
    fun linkingRetriesWhileTheConfiguredDeviceIsNotOnlineYet() {
        var challenge: String? = null
        // The challenge comes from a real device request to the server, so the device registered
        // next carries the same challenge the account was given.
        EasyOnlineRequestHandler.requestDevices(EMAIL, sha256Hex(PASSWORD), { challenge = it.deviceLinkChallenge }, { throw AssertionError(it) })
        await { challenge != null }
        server.state.devices["heater/bb"] = obj("identifier" to "heater/bb", "type" to "heater", "name" to "Heater",
            "online" to false, "mac_address" to "bb", "challenge" to challenge, "challenge_response" to "answer")
        activity.deviceType = AuthGatewayTypeEnum.Heater
        activity.macAddress = "bb"
        activity.deviceLinkChallenge = challenge
        activity.deviceLinkChallengeResponse = "answer"
        activity.loadDeviceSetupPage(DeviceSetupFlowConnectWifiFragment())

        // At least two link requests while the device is offline show the page retries. Once the
        // device is online, the flow moves to naming and the device belongs to the account.
        await { server.requests.count { it.path == "/cloud/devices/link" } >= 2 }
        server.state.devices.getValue("heater/bb").put("online", true)
        page<DeviceSetupFlowAddNameFragment>()
        assertEquals(EMAIL, server.state.devices.getValue("heater/bb").path("account").asText())
    }

    /** A heater chosen, with location on and allowed, up to the pairing page. */
    private fun toThePairingPage() {
        // GPS is on and fine location is granted, so the location page lets the flow through.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page<DeviceSetupFlowSelectTypeFragment>()
        // The heater row is found by its tag, which holds the AuthGatewayTypeEnum value.
        row(R.id.deviceTypeList) { it.tag == AuthGatewayTypeEnum.Heater }.performClick()
        page<DeviceSetupFlowStartFragment>().view!!.findViewById<View>(R.id.buttonSetup).performClick()
        page<DeviceSetupFlowLocationServicesFragment>().view!!.findViewById<View>(R.id.buttonSetup).performClick()
        page<DeviceSetupFlowPairingFragment>()
    }

    /** Types [text] into the field [fieldId] of [page], submits it and gives the error the page shows. */
    private fun submit(page: View, fieldId: Int, text: String): String {
        page.findViewById<EditText>(fieldId).setText(text)
        page.findViewById<View>(R.id.buttonSetup).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // When the error view is hidden, takeIf gives null and null.toString() gives the string
        // "null", which none of the expected messages equals.
        return page.findViewById<TextView>(R.id.errorTextSetup).takeIf { it.isShown }?.text.toString()
    }

    private fun joinWifi(ssid: String) {
        // HomeNet gets a BSSID ending in 01 and network id 1, and any other name gets one ending
        // in 02 and id 2, matching the scan results. The two broadcasts tell the app that the
        // network changed.
        wifi.setConnectionInfo(WifiInfo.Builder().setSsid(ssid.toByteArray()).setBssid("02:00:00:00:00:0${if (ssid == "HomeNet") 1 else 2}")
            .setNetworkId(if (ssid == "HomeNet") 1 else 2).build())
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The page showing once it is [T] and resumed. */
    private inline fun <reified T : Fragment> page(): T {
        // Being the right type is not enough: the fragment must also be resumed before its views
        // are used.
        await { current() is T && current()!!.isResumed }
        return current() as T
    }

    private fun current(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The first row of the list [listId] on the page that [matches]. */
    private fun row(listId: Int, matches: (View) -> Boolean): View {
        // The list is measured and laid out again each round, since rows can appear only after
        // data arrives.
        val list = current()!!.view!!.findViewById<RecyclerView>(listId)
        var found: View? = null
        await {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(matches)
            found != null
        }
        return found!!
    }

    /** Runs the main looper, its clock and the stand-in until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Each round moves the looper's clock 50 ms and sleeps 10 ms of real time so the server
        // and worker threads can progress. After 20 s it fails, naming the page shown.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out on ${current()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

}
