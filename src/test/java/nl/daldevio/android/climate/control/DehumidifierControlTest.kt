package nl.daldevio.android.climate.control

import android.view.ViewGroup
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.control.dehumidifier.main.DehumidifierControlFragment
import nl.daldevio.android.link.library.climate.device.types.Dehumidifier
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class DehumidifierControlTest {

    @Test
    fun eachControlReachesTheStandInAndAPushedFaultShows() {
        // The device starts off, with a target humidity of 50 and a current humidity of 65.
        val rig = ControlPageRig(Dehumidifier(), AuthGatewayTypeEnum.Dehumidifier, mapOf("powerOn" to false, "timer" to 0,
            "mode" to "Dehumidify", "fanSpeed" to "Low", "targetHumidity" to 50, "currentHumidity" to 65,
            "currentTemperature" to 20, "swing" to false, "lock" to false, "defrosting" to false, "fault" to listOf<String>()),
            DehumidifierControlFragment())
        val bar = rig.find<ViewGroup>(R.id.dehumidifierSeekBar)
        // While off, the ring shows Off together with the current humidity.
        assertTrue(rig.shows("Off", bar))
        assertTrue(rig.shows("Now 65%", bar))

        // Switched off, the fan speed button changes nothing.
        rig.clickBar(1)
        // The clickBar(1) above was made while off. After power on, fanSpeed is still Low and
        // swing is still false, which shows that neither click sent anything.
        rig.toggle(bar).performClick()
        rig.awaitStored { it.path("powerOn").asBoolean() }
        assertTrue(rig.shows("50%", bar))
        assertEquals("Low", rig.stored().path("fanSpeed").asText())
        assertFalse(rig.stored().path("swing").asBoolean())

        // A press at the top of the ring moves the target from 50 to 60.
        rig.dragToTop(bar)
        rig.awaitStored { it.path("targetHumidity").asInt() == 60 }
        assertTrue(rig.shows("60%", bar))

        // Once the device is on, one click moves the speed from Low to High without a dialog.
        rig.clickBar(1)
        rig.awaitStored { it.path("fanSpeed").asText() == "High" }
        rig.clickBar(2)
        rig.awaitStored { it.path("swing").asBoolean() }
        assertTrue(rig.shows("High\nSpeed"))

        rig.clickBar(0)
        // Continuous is picked in the mode dialog, and the ring then shows the mode name.
        rig.clickRow(rig.dialog("DehumidifierModeSelectFragment"), "Continuous")
        rig.awaitStored { it.path("mode").asText() == "Continuous" }
        assertTrue(rig.shows("Continuous", bar))

        rig.devicePushes { it.putArray("fault").add("WaterFull") }
        assertEquals("The water tank is full", rig.find<android.widget.TextView>(R.id.errorTitle).text.toString())
    }
}
