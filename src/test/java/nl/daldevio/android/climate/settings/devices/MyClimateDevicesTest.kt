/*
 * Drives the "my devices" settings through `AppHost` against a local cloud server that holds the
 * device JSON the assertions read. `openMyDevices` seeds two devices, logs the user in, fills the
 * device data source and opens the list. `openDeviceSettings` waits for the device's state, taps
 * its row and waits for the details fragment. The tests then change settings in the UI and check
 * the server's copy and the app's data source. `save` and `page` act on whichever fragment the
 * activity's container holds.
 */
package nl.daldevio.android.climate.settings.devices

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.kyleduo.switchbutton.SwitchButton
import java.util.TimeZone
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.climate.main.AppHost
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.settings.devices.base.MyClimateDevicesActivity
import nl.daldevio.android.climate.settings.devices.details.MyClimateDevicesSettingsFragment
import nl.daldevio.android.climate.settings.devices.overview.fragment.MyClimateDevicesOverviewFragment
import nl.daldevio.android.climate.settings.devices.timezone.MyClimateDevicesTimezoneFragment
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.useThisTestsNotificationQueue
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel
import nl.daldevio.android.notification.library.main.HWNotificationManager
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class MyClimateDevicesTest {
    private val server = startClimateCloud()
    private val app = App.getInstance()
    /**
     * A var so a test can switch to another device before anything is opened; every helper reads
     * it.
     */
    private var id = "climate/hf-1"
    /**
     * Reads the server's live JSON for `id`, so each read sees what the app last sent; `getValue`
     * throws if the device was never added.
     */
    private val device get() = server.state.devices.getValue(id)
    private val host = AppHost()
    /**
     * Saved before any test changes the default zone, so `stop` can put it back for the tests
     * after it.
     */
    private val phoneZone = TimeZone.getDefault()

    @After
    fun stop() {
        TimeZone.setDefault(phoneZone)
        server.shutdown()
    }

    /**
     * Ann's device of [type] (a heater-fan unless told) and her fan, booted as MainActivity leaves the app (the device
     * list in the data source), her devices' screen opened as the main settings open it, once it lists them.
     */
    private fun openMyDevices(type: String = "heaterfan", state: Map<String, Any> = mapOf("silent" to false)) {
        server.addClimateDevice(id, type, state)
        server.addClimateDevice("climate/fan-1", "fan", emptyMap())
        device.put("timezone", "Europe/Amsterdam")
        app.settings.username = EMAIL
        app.settings.hashedPassword = sha256Hex(PASSWORD)
        // Sets the notification connection and queue as the app's login would, because the
        // purifier page loads notification settings through them.
        HWNotificationManager.setConnection(EMAIL, sha256Hex(PASSWORD))
        useThisTestsNotificationQueue()
        // Fills the data source from a devices request, as MainActivity leaves it, because the
        // list screen reads it rather than loading it.
        app.deviceDataSource.initialize(requestDevices().climateDevices)
        // Making this device the selected one is what lets the rename test check
        // `lastSelectedDevice` afterwards.
        app.setLastSelectedDevice(app.deviceDataSource.getDevice(id))
        host.open(Intent(app, MyClimateDevicesActivity::class.java))
        // Three rows means both devices plus the add row.
        host.runUntil { rows().size == 3 }
    }

    /** The rows of the device list: each device's row, then the add row. */
    private fun rows(): List<View> = host.top.findViewById<RecyclerView>(R.id.deviceList).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Drops the add row, which has no device name.
     */
    private fun rowNames() = rows().dropLast(1).map { it.findViewById<TextView>(R.id.deviceName).text.toString() }

    /** Ann's device's settings, opened from her devices' list once its state came in over the websocket. */
    private fun openDeviceSettings(type: String = "heaterfan", state: Map<String, Any> = mapOf("silent" to false)): MyClimateDevicesActivity {
        // Only the first call opens the list; a later call reuses the list the app returned to.
        if (host.started.isEmpty()) openMyDevices(type, state)
        // Waits for the websocket state, because the details page needs it before its row can be
        // opened.
        host.runUntil { app.deviceDataSource.getDevice(id)?.state != null }
        // Each device row is tagged with its `AuthGatewayModel`, so the row is found by identifier
        // rather than by position.
        rows().first { (it.tag as? AuthGatewayModel)?.identifier == id }.performClick()
        host.runUntil { page() is MyClimateDevicesSettingsFragment }
        return host.top as MyClimateDevicesActivity
    }

    private fun page() = (host.top as MyClimateDevicesActivity).supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Save is taken to be the first `ImageButton` among the toolbar's children.
     */
    private fun save() {
        val toolbar = host.top.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    @Test
    fun listShowsTheDevicesAndTheirDetailsShowFirmwareSendTheMutePatchRenameAndDelete() {
        openMyDevices()
        // The list is sorted by name: "My fan" comes before "My heaterfan", and after the rename
        // "Bedroom" comes before "My fan".
        assertEquals(listOf("My fan", "My heaterfan"), rowNames())
        val settings = openDeviceSettings()
        val software = settings.findViewById<TextView>(R.id.software)
        // The firmware version arrives after the page opens, so the test waits for it.
        host.runUntil { software.text.toString() == "2.15" }

        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.muteRow).visibility)
        settings.findViewById<SwitchButton>(R.id.muteToggle).isChecked = true
        // Flipping the switch sends a patch on its own, with no save, so the test waits for
        // `silent` on the server.
        host.runUntil { device.path("state").path("silent").asBoolean() }

        settings.findViewById<EditText>(R.id.name).setText("Bedroom")
        save()
        host.runUntil { page() is MyClimateDevicesOverviewFragment && rowNames() == listOf("Bedroom", "My fan") }
        assertEquals("Bedroom", device.path("name").asText())
        // The rename also reaches the selected device set up in `openMyDevices`.
        assertEquals("Bedroom", app.lastSelectedDevice.name)

        openDeviceSettings()
        settings.findViewById<View>(R.id.deleteDeviceButton).performClick()
        confirmDialog()
        host.runUntil { page() is MyClimateDevicesOverviewFragment && rowNames() == listOf("My fan") }
        // Deleting unlinks the device on the server by removing its account field; the device
        // itself stays.
        assertFalse(device.has("account"))
        assertNull(app.deviceDataSource.getDevice(id))
    }

    @Test
    fun timezonePageShowsTheDevicesZoneAndSetsThePhonesZone() {
        // A zone that differs from the device's Amsterdam, so the synchronize step visibly changes
        // both the page and the server.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val settings = openDeviceSettings()
        val row = settings.findViewById<TextView>(R.id.timezone)
        host.runUntil { row.text.toString() == "Europe/Amsterdam" }

        settings.findViewById<View>(R.id.timezoneRow).performClick()
        host.runUntil { page() is MyClimateDevicesTimezoneFragment }
        val page = page()!!
        val value = page.requireView().findViewById<TextView>(R.id.timezoneValue)
        host.runUntil { value.text.toString() == "Europe/Amsterdam" }
        assertEquals(settings.getString(R.string.climate_settings_time_zone_header, "My heaterfan"),
            page.requireView().findViewById<TextView>(R.id.timezoneHeader).text.toString())

        // Synchronizing writes the phone's default zone to the device and shows it on the page.
        page.requireView().findViewById<View>(R.id.synchronizeRow).performClick()
        host.runUntil { value.text.toString() == "America/New_York" }
        assertEquals("America/New_York", device.path("timezone").asText())
    }

    @Test
    fun aRefusedRenameShowsTheErrorAndItsRetrySavesAgain() {
        val settings = openDeviceSettings()
        // Without its account the server refuses the PUT, which brings up the server-error dialog.
        device.remove("account")
        settings.findViewById<EditText>(R.id.name).setText("Bedroom")
        save()
        // Waits for both the refused request and the dialog with the server-error title, since the
        // dialog only appears after the answer.
        host.runUntil { server.requests.any { it.method == "PUT" } && host.dialog != null &&
            host.dialog!!.findViewById<TextView>(R.id.md_text_title)?.text == settings.getString(R.string.dialog_title_server_error) }
        // A refused save leaves the settings page open, so the retry can save again.
        assertTrue(page() is MyClimateDevicesSettingsFragment)

        // With the account back, confirming the dialog retries the save, which now succeeds and
        // returns to the list.
        device.put("account", EMAIL)
        confirmDialog()
        host.runUntil { page() is MyClimateDevicesOverviewFragment }
        assertEquals("Bedroom", device.path("name").asText())
    }

    @Test
    fun purifierNotificationTogglesAreSavedOnTheNotificationServer() {
        // Set before opening, so the device is created as a purifier under this id.
        id = "climate/pur-1"
        val settings = openDeviceSettings("purifier", mapOf("mute" to false))
        // The page is ready once the device's notification settings came in.
        host.runUntil { page()!!.requireView().findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.airPurifierNotifications).visibility)
        settings.findViewById<SwitchButton>(R.id.filterLifeToggle).isChecked = true
        // Renamed as well: both are saved.
        settings.findViewById<EditText>(R.id.name).setText("Living room")
        save()
        host.runUntil { page() is MyClimateDevicesOverviewFragment }
        assertEquals("Living room", device.path("name").asText())
        // Push settings are stored per account, under a key ending in the device id; the saved
        // list holds the enabled message keys.
        val saved = server.state.accounts.getValue(EMAIL).path("push_settings").path("YOUR_PROJECT_ID/nl.daldevio.android.climate/$id")
        assertEquals(listOf("airpurifier_filter_low"), saved.map { it.asText() })
    }
}
