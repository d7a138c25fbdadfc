package nl.daldevio.android.climate.control.fan

import android.view.View
import android.widget.TextView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.climate.control.fan.main.FanControlFragment
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.link.library.climate.device.enums.FanMode
import nl.daldevio.android.link.library.climate.device.enums.FanSpeed
import org.junit.Assert.assertEquals
import org.junit.Test

class FanControlFragmentTest : ControlPageTest() {

    @Test
    fun powerSpeedModeAndOscillationReachTheFanAndWhatTheStandInPushesShows() {
        // The device is added before show, so the device list that show loads already includes it.
        server.addClimateDevice(FAN, "fan", mapOf("powerOn" to false, "mode" to "Normal", "speed" to "Low",
            "oscillation" to false, "timer" to 0))
        val view = show(FAN, FanControlFragment()).requireView()
        val title = view.findViewById<TextView>(R.id.homeActionButtonTitle)
        val bar = view.findViewById<ButtonBar>(R.id.buttonBar)
        // Returns the label text of the bar child at the given index.
        fun button(id: Int) = (bar.getChildAt(id) as TextView).text.toString()

        // The state that the stand-in pushes when the page's device is subscribed.
        await { title.text.toString() == "Off" }
        assertEquals(View.GONE, view.findViewById<View>(R.id.noConnectionLayout).visibility)

        tap(view.findViewById(R.id.homeActionButton))
        await { stored(FAN)["powerOn"].asBoolean() && title.text.toString() == "On" }

        tap(bar.getChildAt(1))
        // The row is chosen by FanSpeed.High's ordinal, so the dialog's rows must follow the
        // enum's declaration order.
        pick("SpeedSelectFragment", FanSpeed.High.ordinal)
        await { stored(FAN)["speed"].asText() == "High" && button(1).startsWith("High") }

        tap(bar.getChildAt(0))
        // The same rule applies to modes: the row position is FanMode.Sleep's ordinal.
        pick("ModeSelectFragment", FanMode.Sleep.ordinal)
        await { stored(FAN)["mode"].asText() == "Sleep" && button(0).startsWith("Sleep") }

        tap(bar.getChildAt(2))
        await { stored(FAN)["oscillation"].asBoolean() && button(2).startsWith("On") }
    }

    private companion object {
        const val FAN = "climate/fan1"
    }
}
