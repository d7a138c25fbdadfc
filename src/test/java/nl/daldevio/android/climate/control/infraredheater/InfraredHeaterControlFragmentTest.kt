package nl.daldevio.android.climate.control.infraredheater

import android.view.View
import android.widget.TextView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.hw.ui.component.HorizontalWheel
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import org.junit.Assert.assertEquals
import org.junit.Test

class InfraredHeaterControlFragmentTest : ControlPageTest() {

    @Test
    fun powerAfterTheSafetyQuestionAndTheWheelsTemperatureReachTheInfraredHeater() {
        server.addClimateDevice(HEATER, "infraredheater", mapOf("powerOn" to false, "targetTemperature" to 20,
            "currentTemperature" to 18, "clockFormat" to "Hour24", "muted" to false, "errors" to emptyList<String>(), "timer" to 0))
        val page = show(HEATER, InfraredHeaterControlFragment())
        val view = page.requireView()
        val bar = view.findViewById<ButtonBar>(R.id.buttonBar)
        val wheel = view.findViewById<HorizontalWheel>(R.id.temperaturePicker)
        await { view.findViewById<TextView>(R.id.currentStatusText).text.toString() == "Currently 18°C" }
        assertEquals(View.VISIBLE, wheel.visibility)

        tap(bar.getChildAt(0))
        // Confirms the safety question that switching on raises.
        confirmDialog()
        await { stored(HEATER)["powerOn"].asBoolean() && (bar.getChildAt(0) as TextView).text.toString() == "On" }

        // The wheel stands at 20°C; a tap on the item to the right of the middle picks 21°C.
        touch(wheel, wheel.width / 2f + wheel.width / 5f to wheel.height / 2f, wheel.width / 2f + wheel.width / 5f to wheel.height / 2f)
        await { stored(HEATER)["targetTemperature"].asInt() == 21 && page.device.state.targetTemperature == 21 }
    }

    private companion object {
        const val HEATER = "climate/infraredheater1"
    }
}
