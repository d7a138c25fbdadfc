package nl.daldevio.android.climate.control.timer

import android.widget.Button
import android.widget.TextView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.climate.control.fan.main.FanControlFragment
import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test

class TimerDialogFragmentTest : ControlPageTest() {

    @Suppress("DEPRECATION")
    private fun openTimer(page: FanControlFragment): TimerDialogFragment {
        tap(page.requireView().findViewById(R.id.timerButtonLayout))
        return host.fragmentManager.findFragmentByTag("TimerDialogFragment") as TimerDialogFragment
    }

    @Test
    fun aTimerSetOnTheFanShowsOnItsPageAndCanBeStopped() {
        server.addClimateDevice(FAN, "fan", mapOf("powerOn" to false, "mode" to "Normal", "speed" to "Low",
            "oscillation" to false, "timer" to 0))
        val page = show(FAN, FanControlFragment())
        val timerText = page.requireView().findViewById<TextView>(R.id.timerText)
        // Waits for the state, so the dialog opens on a known timer value.
        await { page.device.state != null }

        // A fan's picker counts half hours from 30 minutes: its second value is one hour, which also switches it on.
        var dialog = openTimer(page)
        dialog.view.findViewById<HwMaterialNumberPicker>(R.id.hourPicker).value = 1
        tap(dialog.view.findViewById(R.id.timerButton))
        await { stored(FAN)["timer"].asInt() == 60 && stored(FAN)["powerOn"].asBoolean() && timerText.text.toString() == "01:00" }
        // The close button only dismisses the dialog. The timer was already sent when timerButton
        // was tapped.
        tap(dialog.view.findViewById(R.id.closeButton))

        dialog = openTimer(page)
        val button = dialog.view.findViewById<Button>(R.id.timerButton)
        // With a timer running, the dialog's button turns into a stop action and shows the
        // remaining 01:00.
        assertEquals("Stop timer", button.text.toString())
        assertEquals("01:00", dialog.view.findViewById<TextView>(R.id.timerValue).text.toString())
        tap(button)
        // Stopping stores 0, and the page's label falls back to "Timer".
        await { stored(FAN)["timer"].asInt() == 0 && timerText.text.toString() == "Timer" }
    }

    private companion object {
        const val FAN = "climate/fan1"
    }
}
