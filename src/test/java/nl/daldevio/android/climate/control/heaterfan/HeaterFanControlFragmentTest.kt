package nl.daldevio.android.climate.control.heaterfan

import android.widget.TextView
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.control.ControlPageTest
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar
import nl.daldevio.android.link.library.climate.device.enums.FanMode
import org.junit.Test

class HeaterFanControlFragmentTest : ControlPageTest() {

    @Test
    fun heatingTargetTemperatureOscillationModeAndFanSpeedReachTheHeaterFan() {
        // fanSpeed is a number here, not a name, and heating starts off.
        server.addClimateDevice(HEATER_FAN, "heaterfan", mapOf("powerOn" to true, "mode" to "Normal", "fanSpeed" to 2,
            "targetTemperature" to 20, "currentTemperature" to 18, "heating" to false, "oscillation" to false,
            "ventHeat" to false, "silent" to false, "heatStatus" to "idle", "error" to emptyList<String>(), "timer" to 0))
        val view = show(HEATER_FAN, HeaterFanControlFragment()).requireView()
        val seekBar = view.findViewById<SwitchableCircularSeekbar>(R.id.circularSeekBar)
        val bar = view.findViewById<ButtonBar>(R.id.buttonBar)
        val target = view.findViewById<TextView>(R.id.targetTemperature)
        fun button(id: Int) = (bar.getChildAt(id) as TextView).text.toString()
        // On this page the ring shows the fan speed, starting at 2, and is checked because the
        // device starts powered on.
        await { seekBar.isEnabled && seekBar.isChecked() && seekBar.getValue() == 2 }

        tap(bar.getChildAt(1))
        // Button 1 switches heating on.
        await { stored(HEATER_FAN)["heating"].asBoolean() && button(1).startsWith("On") }

        // One tap on plus raises the target from 20 to 21, and the text shows it with °C.
        tap(view.findViewById(R.id.plusButton))
        await { stored(HEATER_FAN)["targetTemperature"].asInt() == 21 && target.text.toString() == "21°C" }

        tap(bar.getChildAt(2))
        await { stored(HEATER_FAN)["oscillation"].asBoolean() && button(2).startsWith("On") }

        tap(bar.getChildAt(0))
        // The mode row is chosen by FanMode.Natural's ordinal.
        pick("ModeSelectFragment", FanMode.Natural.ordinal)
        await { stored(HEATER_FAN)["mode"].asText() == "Natural" && button(0).startsWith("Natural") }

        // While heating the ring has 4 speeds: its top is half way, speed 3.
        val top = seekBar.width / 2f to seekBar.height / 2f - minOf(seekBar.width, seekBar.height) / 2f + 20f
        touch(seekBar, top, top)
        await { stored(HEATER_FAN)["fanSpeed"].asInt() == 3 && seekBar.getValue() == 3 }
    }

    private companion object {
        const val HEATER_FAN = "climate/heaterfan1"
    }
}
