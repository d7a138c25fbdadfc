package nl.daldevio.android.climate.control.heater

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.climate.control.heater.main.HeaterControlFragment
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HeaterControlFragmentTest : ControlPageTest() {

    @Test
    fun powerAfterTheSafetyQuestionPowerLevelAndTargetTemperatureReachTheHeater() {
        server.addClimateDevice(HEATER, "heater", mapOf("powerOn" to false, "mode" to "Low", "targetTemperature" to 20,
            "currentTemperature" to 19, "lock" to false, "timer" to 0))
        val view = show(HEATER, HeaterControlFragment()).requireView()
        val seekBar = view.findViewById<SwitchableCircularSeekbar>(R.id.heaterSeekBar)
        val bar = view.findViewById<ButtonBar>(R.id.buttonBar)
        // The state arrives over the websocket asynchronously, so the test waits until the seek
        // bar is enabled and shows the stored 20.
        await { seekBar.isEnabled && seekBar.getValue() == 20 }
        assertFalse(seekBar.isChecked())

        // Switching on asks first; yes sends it.
        tap((0 until seekBar.childCount).map { seekBar.getChildAt(it) }.filterIsInstance<SwitchCompat>().single())
        // Answers the safety question. Without the confirmation, powerOn would stay false.
        confirmDialog()
        await { stored(HEATER)["powerOn"].asBoolean() && seekBar.isChecked() }

        // Without a dialog, one tap on button 0 moves the mode from Low to High.
        tap(bar.getChildAt(0))
        await { stored(HEATER)["mode"].asText() == "High" && (bar.getChildAt(0) as TextView).text.startsWith("High") }

        // The top of the ring is half way along the arc: 25 degrees.
        val top = seekBar.width / 2f to seekBar.height / 2f - minOf(seekBar.width, seekBar.height) / 2f + 20f
        // The finger goes down and comes up at the same point, which makes a tap on the ring.
        touch(seekBar, top, top)
        await { stored(HEATER)["targetTemperature"].asInt() == 25 }
        assertEquals(25, seekBar.getValue())
    }

    @Test
    fun anUnreachableHeaterShowsNoConnection() {
        server.addClimateDevice(HEATER, "heater", mapOf("powerOn" to true, "mode" to "Low", "targetTemperature" to 20))
        server.state.devices.getValue(HEATER).put("online", false)
        val page = show(HEATER, HeaterControlFragment())
        // Waits for the state to arrive first, so the error text checked next comes from that
        // state.
        await { page.device.state != null }
        await { page.requireView().findViewById<TextView>(R.id.errorTitle).text.toString() == "No connection" }
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.errorLayout).visibility)
        // While the device is unreachable, the seek bar is disabled.
        assertFalse(page.requireView().findViewById<SwitchableCircularSeekbar>(R.id.heaterSeekBar).isEnabled)
    }

    private companion object {
        const val HEATER = "climate/heater1"
    }
}
