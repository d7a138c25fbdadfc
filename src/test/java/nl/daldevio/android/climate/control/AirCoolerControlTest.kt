package nl.daldevio.android.climate.control

import android.view.View
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.control.aircooler.control.AirCoolerControlFragment
import nl.daldevio.android.link.library.climate.device.types.AirCooler
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class AirCoolerControlTest {

    @Test
    fun powerModeSpeedCoolingAndOscillationReachTheStandIn() {
        // Power starts off and every flag starts false, so each click below must move one value
        // away from its start: Manual to Natural, Low to Medium, and false to true.
        val rig = ControlPageRig(AirCooler(), AuthGatewayTypeEnum.AirCooler, mapOf("powerOn" to false, "timer" to 0,
            "mode" to "Manual", "fanSpeed" to "Low", "cooling" to false, "oscillating" to false, "muted" to false),
            AirCoolerControlFragment())
        // The hidden noConnectionLayout shows that the rig's websocket delivered the device's
        // state before any click.
        assertEquals(View.GONE, rig.find<View>(R.id.noConnectionLayout).visibility)

        rig.find<View>(R.id.powerButtonLayout).performClick()
        rig.awaitStored { it.path("powerOn").asBoolean() }
        // Bar buttons 0 to 3 are mode, fan speed, cooling and oscillation. On this page one click
        // steps each value and opens no dialog.
        rig.clickBar(0)
        rig.awaitStored { it.path("mode").asText() == "Natural" }
        rig.clickBar(1)
        rig.awaitStored { it.path("fanSpeed").asText() == "Medium" }
        rig.clickBar(2)
        rig.awaitStored { it.path("cooling").asBoolean() }
        rig.clickBar(3)
        rig.awaitStored { it.path("oscillating").asBoolean() }
        // Each bar label holds the value and the control's name, split by a newline. Shows
        // searches the whole page for that text.
        assertTrue(rig.shows("Natural\nMode"))
        assertTrue(rig.shows("Medium\nSpeed"))
        assertTrue(rig.shows("On\nCooling"))
        assertTrue(rig.shows("On\nOscillation"))
    }
}
