package nl.daldevio.android.climate.control

import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import javax.imageio.ImageIO
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.control.airconditioner.main.AirconditionerControlFragment
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.link.library.climate.device.types.Airconditioner
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class AirconditionerControlTest {

    @Test
    fun eachControlOfThePrincessModelReachesTheStandIn() {
        val device = Airconditioner().apply { model = "princess-airco" }
        val rig = ControlPageRig(device, AuthGatewayTypeEnum.Airconditioner, mapOf("powerOn" to false, "timer" to 0,
            "mode" to "Cool", "fanSpeed" to "Low", "targetTemperature" to 20, "currentTemperature" to 25,
            "swing" to false, "sleep" to false, "silent" to false, "error" to listOf<String>()),
            AirconditionerControlFragment(), "princess-airco")
        val bar = rig.find<ViewGroup>(R.id.deviceSeekBar)
        // While the device is off, the ring shows the current temperature, 25 from the start
        // state.
        assertTrue(rig.shows("Now 25°C", bar))

        rig.toggle(bar).performClick()
        rig.awaitStored { it.path("powerOn").asBoolean() }
        // Once the device is on, the ring shows the target instead, which is 20 from the start
        // state.
        assertTrue(rig.shows("20", bar))

        // A press at the top of the ring, half way along the arc, is expected to move the target
        // from 20 to 24.
        rig.dragToTop(bar)
        rig.awaitStored { it.path("targetTemperature").asInt() == 24 }
        assertTrue(rig.shows("24", bar))

        rig.clickBar(1)
        // The fan speed button opens a dialog tagged FanSpeedSelectFragment, and the test clicks
        // its row titled High.
        rig.clickRow(rig.dialog("FanSpeedSelectFragment"), "High")
        rig.awaitStored { it.path("fanSpeed").asText() == "High" }
        rig.clickBar(2)
        rig.awaitStored { it.path("swing").asBoolean() }
        // The On icon shows on the checked entry: some of its pixels differ from the entry's colour.
        val swing = rig.find<ButtonBar>(R.id.buttonBar)
        // After swing is stored as true, button 2 must report the On drawable.
        assertEquals(R.drawable.ic_swing_on, swing.getButtonForId(2)!!.drawableResource)
        val checked = (swing.getChildAt(2).background as ColorDrawable).color
        val icon = ImageIO.read(rig.activity.resources.openRawResource(R.drawable.ic_swing_on))
        // The ushr 24 shift takes the alpha byte of each ARGB pixel. The check passes once a
        // single fully opaque pixel differs from the checked entry's background colour.
        assertTrue((0 until icon.width).any { x -> (0 until icon.height).any { y -> icon.getRGB(x, y).let { it ushr 24 == 0xFF && it != checked } } })
        rig.clickBar(3)
        rig.awaitStored { it.path("sleep").asBoolean() }
        assertTrue(rig.shows("High\nSpeed"))

        rig.clickBar(0)
        // In the mode dialog, the row titled Dehumidify is picked.
        rig.clickRow(rig.dialog("AircoModeSelectFragment"), "Dehumidify")
        rig.awaitStored { it.path("mode").asText() == "Dehumidify" }
        assertTrue(rig.shows("Dehumidify\nMode"))

        // Outside Cool the target temperature cannot be set: a drag sends none.
        rig.dragToTop(bar)
        // Sleep is switched back off, and waiting for that change gives any patch sent by the drag
        // time to arrive. A target still at 24 therefore shows the drag sent nothing.
        rig.clickBar(3)
        rig.awaitStored { !it.path("sleep").asBoolean() }
        assertEquals(24, rig.stored().path("targetTemperature").asInt())
    }
}
