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
import java.util.TimeZone
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.util.CloneUtil
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.settings.devices.details.MyClimateDevicesSettingsFragment
import nl.daldevio.android.climate.settings.devices.timezone.MyClimateDevicesTimezoneFragment
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.base.LibObjectMapper
import nl.daldevio.android.link.library.climate.device.state.HeaterFanState
import nl.daldevio.android.link.library.climate.device.types.HeaterFan
import nl.daldevio.android.notification.library.main.HWNotificationManager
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class MyClimateDevicesTest {
    private val server = startClimateCloud()
    private val app = App.getInstance()
    private val id = "climate/hf-1"
    private val device get() = server.state.devices.getValue(id)

    private val opened = mutableListOf<ActivityController<DevicePagesHost>>()

    @After
    fun stop() {
        // The pages' broadcast receivers go with their host, as they would when the user leaves.
        opened.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * Ann's heater-fan, booted as MainActivity leaves the app (the device list in the data source, the device
     * selected, with the state its websocket subscription brought), opened as the overview page opens a device.
     */
    private fun openDeviceSettings(): DevicePagesHost {
        server.addClimateDevice(id, "heaterfan", mapOf("silent" to false))
        device.put("timezone", "Europe/Amsterdam")
        app.settings.username = EMAIL
        app.settings.hashedPassword = sha256Hex(PASSWORD)
        HWNotificationManager.setConnection(EMAIL, sha256Hex(PASSWORD))
        val listed = requestDevices().climateDevices.single()
        app.deviceDataSource.initialize(arrayOf(listed))
        (app.deviceDataSource.getDevice(id) as HeaterFan).state = HeaterFanState()
        app.setLastSelectedDevice(app.deviceDataSource.getDevice(id))

        val host = Robolectric.buildActivity(DevicePagesHost::class.java).setup().also { opened += it }.get()
        val page = MyClimateDevicesSettingsFragment()
        page.arguments = Bundle().apply { putSerializable("auth_gateway_device_key", CloneUtil.deepClone(listed)) }
        host.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commitNow()
        return host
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
        val toolbar = host.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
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
}
