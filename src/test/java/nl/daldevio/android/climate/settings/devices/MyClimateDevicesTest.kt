package nl.daldevio.android.climate.settings.devices

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.kyleduo.switchbutton.SwitchButton
import java.time.Duration
import java.util.TimeZone
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.settings.devices.details.MyClimateDevicesSettingsFragment
import nl.daldevio.android.climate.settings.devices.timezone.MyClimateDevicesTimezoneFragment
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.util.CloneUtil
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.CloudConnection
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.link.library.climate.device.ClimateState
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState
import nl.daldevio.android.link.library.climate.device.state.PurifierState
import nl.daldevio.android.notification.library.main.HWNotificationManager
import nl.daldevio.android.notification.library.request.base.NotificationRequestHandler
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class MyClimateDevicesTest {
    private val server = startClimateCloud()
    private val app = App.getInstance()
    private var id = "climate/hf-1"
    private val device get() = server.state.devices.getValue(id)

    private val opened = mutableListOf<ActivityController<DevicePagesHost>>()
    private val phoneZone = TimeZone.getDefault()

    @After
    fun stop() {
        // The pages' broadcast receivers go with their host, as they would when the user leaves.
        opened.forEach { it.pause().stop().destroy() }
        TimeZone.setDefault(phoneZone)
        server.shutdown()
    }

    /**
     * Ann's device of [type] (a heater-fan unless told), booted as MainActivity leaves the app (the device list in the data source, the device
     * selected, with the state its websocket subscription brought), opened as the overview page opens a device.
     */
    private fun openDeviceSettings(type: String = "heaterfan", state: ClimateState = HeaterFanState()): DevicePagesHost {
        server.addClimateDevice(id, type, emptyMap())
        device.put("timezone", "Europe/Amsterdam")
        app.settings.username = EMAIL
        app.settings.hashedPassword = sha256Hex(PASSWORD)
        HWNotificationManager.setConnection(EMAIL, sha256Hex(PASSWORD))
        // The notification requests take the queue that was current when their handler was first used: in one
        // app run the only one, here an earlier test's, so it is handed this test's.
        NotificationRequestHandler::class.java.getDeclaredField("queue").apply { isAccessible = true }
            .set(NotificationRequestHandler, CloudConnection.getRequestQueue())
        val listed = requestDevices().climateDevices.single()
        app.deviceDataSource.initialize(arrayOf(listed))
        @Suppress("UNCHECKED_CAST")
        (app.deviceDataSource.getDevice(id) as ClimateDevice<ClimateState>).state = state
        app.setLastSelectedDevice(app.deviceDataSource.getDevice(id))

        val host = Robolectric.buildActivity(DevicePagesHost::class.java).setup().also { opened += it }.get()
        val page = MyClimateDevicesSettingsFragment()
        page.arguments = Bundle().apply { putSerializable("auth_gateway_device_key", CloneUtil.deepClone(listed)) }
        host.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commitNow()
        return host
    }

    private fun DevicePagesHost.save() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun detailsShowFirmwareSendTheMutePatchRenameAndDelete() {
        var host = openDeviceSettings()
        val software = host.findViewById<TextView>(R.id.software)
        awaitUntil { software.text.toString() == "2.15" }

        val mute = host.findViewById<SwitchButton>(R.id.muteToggle)
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.muteRow).visibility)
        mute.isChecked = true
        assertEquals("""[{"op":"replace","path":"/state/silent","value":true}]""",
            LibObjectMapper.getInstance().writeValueAsString(host.patches.single()))

        host.findViewById<EditText>(R.id.name).setText("Bedroom")
        host.save()
        awaitUntil { host.isFinishing }
        assertEquals("Bedroom", device.path("name").asText())
        assertEquals("Bedroom", app.lastSelectedDevice.name)

        host = openDeviceSettings()
        host.findViewById<View>(R.id.deleteDeviceButton).performClick()
        confirm()
        awaitUntil { host.isFinishing }
        assertFalse(device.has("account"))
        assertNull(app.deviceDataSource.getDevice(id))
    }

    @Test
    fun timezonePageShowsTheDevicesZoneAndSetsThePhonesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val host = openDeviceSettings()
        val row = host.findViewById<TextView>(R.id.timezone)
        awaitUntil { row.text.toString() == "Europe/Amsterdam" }

        host.findViewById<View>(R.id.timezoneRow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = host.supportFragmentManager.findFragmentById(R.id.fragment_container) as MyClimateDevicesTimezoneFragment
        val value = page.requireView().findViewById<TextView>(R.id.timezoneValue)
        awaitUntil { value.text.toString() == "Europe/Amsterdam" }
        assertEquals(host.getString(R.string.climate_settings_time_zone_header, "My heaterfan"),
            page.requireView().findViewById<TextView>(R.id.timezoneHeader).text.toString())

        page.requireView().findViewById<View>(R.id.synchronizeRow).performClick()
        awaitUntil { value.text.toString() == "America/New_York" }
        assertEquals("America/New_York", device.path("timezone").asText())
    }

    @Test
    fun aRefusedRenameShowsTheErrorAndItsRetrySavesAgain() {
        val host = openDeviceSettings()
        device.remove("account")
        host.findViewById<EditText>(R.id.name).setText("Bedroom")
        host.save()
        awaitUntil { server.requests.any { it.method == "PUT" } && (ShadowDialog.getLatestDialog() as MaterialDialog).isShowing &&
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.md_text_title)?.text == host.getString(R.string.dialog_title_server_error) }
        assertFalse(host.isFinishing)

        device.put("account", EMAIL)
        confirm()
        awaitUntil { host.isFinishing }
        assertEquals("Bedroom", device.path("name").asText())
    }

    @Test
    fun purifierNotificationTogglesAreSavedOnTheNotificationServer() {
        id = "climate/pur-1"
        val host = openDeviceSettings("purifier", PurifierState())
        // The page is ready once the device's notification settings came in.
        awaitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            host.findViewById<View>(R.id.loadingLayout).visibility == View.GONE
        }
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.airPurifierNotifications).visibility)
        host.findViewById<SwitchButton>(R.id.filterLifeToggle).isChecked = true
        host.save()
        awaitUntil { host.isFinishing }
        val saved = server.state.accounts.getValue(EMAIL).path("push_settings").path("YOUR_PROJECT_ID/nl.daldevio.android.climate/$id")
        assertEquals(listOf("airpurifier_filter_low"), saved.map { it.asText() })
    }
}
