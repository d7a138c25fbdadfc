/*
 * Runs the purifier control page in Robolectric against a local server and walks through it as a
 * user would. It covers the readings on the page and in their dialogs, each control in the control
 * dialog, power off and on, and the filter dialog's shop link. After each control tap, the test
 * waits for the server's stored state to show the change. It also checks that the page's air
 * reading follows the power state.
 */
package nl.daldevio.android.climate.control

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.control.purifier.main.PurifierControlFragment
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.climate.device.types.Purifier
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class PurifierControlTest {

    /** A horizontal drag from [fromX] to [toX] across [view], as a finger swipes. */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        // Five events ten milliseconds apart: one DOWN, three MOVEs and one UP, all at half the
        // view's height.
        val down = SystemClock.uptimeMillis()
        val y = view.height / 2f
        (0..4).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 4 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // x advances in quarters. Example: from 10 to 410 the events land at 10, 110, 210, 310
            // and 410; equal ends make a tap in place.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, fromX + (toX - fromX) * i / 4, y, 0))
        }
    }

    @Test
    fun controlsReachTheStandInDialogsShowTheReadingsAndTheFilterShopOpens() {
        // Powered on in Manual at speed 1, with a PM2.5 level of 150, no timer and a filter at 60
        // percent. Later checks read these values back.
        val rig = ControlPageRig(Purifier().apply { model = "HWC-6089" }, AuthGatewayTypeEnum.Purifier, mapOf("powerOn" to true,
            "timer" to 0, "mode" to "Manual", "fanSpeed" to 1, "aqLight" to "Off", "nightLight" to "Off", "pm25Level" to 150,
            "currentTemperature" to 21.5, "currentHumidity" to 45.0, "filterCheck" to false, "filterLifeRemaining" to 60,
            "lock" to false, "mute" to false),
            PurifierControlFragment(), "HWC-6089")
        // The page shows the level as a word; the dialog opened below shows the number 150.
        assertEquals("Moderate", rig.find<TextView>(R.id.pm25Value).text.toString())
        assertEquals("21.5", rig.find<TextView>(R.id.temperatureValue).text.toString())
        // With no animation downloaded the page loads the one the app ships.
        val animation = shadowOf(rig.find<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:android_asset/www/index.html#/purifier", animation)
        // The bundled page the web view loads exists and holds markup.
        assertTrue(RuntimeEnvironment.getApplication().assets.open("www/index.html").reader().readText().contains("<div"))

        rig.find<View>(R.id.pm25ButtonLayout).performClick()
        assertTrue(rig.shows("150", rig.dialog("PurifierPm25DialogFragment")))
        rig.find<View>(R.id.temperatureButtonLayout).performClick()
        assertTrue(rig.shows("21.5", rig.dialog("PurifierTemperatureDialogFragment")))
        rig.find<View>(R.id.humidityButtonLayout).performClick()
        assertTrue(rig.shows("45", rig.dialog("PurifierHumidityDialogFragment")))

        rig.find<View>(R.id.controlButtonLayout).performClick()
        val control = rig.dialog("PurifierControlDialogFragment")
        control.findViewById<View>(R.id.lockButton).performClick()
        rig.awaitStored { it.path("lock").asBoolean() }
        control.findViewById<View>(R.id.autoButton).performClick()
        rig.awaitStored { it.path("mode").asText() == "Auto" }
        val speed = control.findViewById<SeekBar>(R.id.speedSeekBar)
        // Dragged from near the left edge to the last pixel, the bar ends at its far end, which is
        // stored as fan speed 4. Moving the speed also leaves Auto for Manual.
        swipe(speed, 10f, speed.width - 1f)
        rig.awaitStored { it.path("fanSpeed").asInt() == 4 && it.path("mode").asText() == "Manual" }
        control.findViewById<View>(R.id.lightButton).performClick()
        // The light levels sit behind their own button in the control dialog.
        control.findViewById<View>(R.id.lightOnButton).performClick()
        rig.awaitStored { it.path("aqLight").asText() == "FullOn" }

        control.findViewById<View>(R.id.powerButton).performClick()
        rig.awaitStored { !it.path("powerOn").asBoolean() }
        val nightLight = control.findViewById<RecyclerView>(R.id.nightLightView)
        rig.dialog("PurifierControlDialogFragment")
        // A leftward drag from 80 to 20 percent of the list's width changes the night light,
        // stored as HalfOrange while powered off.
        swipe(nightLight, nightLight.width * 0.8f, nightLight.width * 0.2f)
        rig.awaitStored { it.path("nightLight").asText() == "HalfOrange" }
        // Powered off, the page shows a dash instead of the reading; after powering on again
        // below, the word comes back.
        assertEquals("-", rig.find<TextView>(R.id.pm25Value).text.toString())

        rig.find<View>(R.id.powerButtonLayout).performClick()
        rig.awaitStored { it.path("powerOn").asBoolean() }
        assertEquals("Moderate", rig.find<TextView>(R.id.pm25Value).text.toString())

        rig.find<View>(R.id.filterButtonLayout).performClick()
        var filter = rig.dialog("PurifierFilterDialogFragment")
        assertEquals("60%", filter.findViewById<TextView>(R.id.filterValue).text.toString())
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Closed before the shop's address arrives, the dialog opens nothing when it does.
        swipe(filter.findViewById(R.id.filterShop), 5f, 5f)
        filter.findViewById<View>(R.id.closeIcon).performClick()
        // Runs the close now, so the dialog is gone before the address request is answered.
        rig.activity.fragmentManager.executePendingTransactions()
        // The tap asks the server for the shop's address; the test waits until that request has
        // arrived.
        awaitUntil { rig.server.requests.any { it.path!!.startsWith("/cloud/web-url") } }
        // Lets the answer reach the main thread before checking that no activity was started.
        rig.idle()
        assertNull(app.peekNextStartedActivity())

        rig.find<View>(R.id.filterButtonLayout).performClick()
        filter = rig.dialog("PurifierFilterDialogFragment")
        swipe(filter.findViewById(R.id.filterShop), 5f, 5f)
        // Left open this time, the dialog starts the shop view once the address arrives.
        awaitUntil { app.peekNextStartedActivity() != null }
        val shop: Uri = app.nextStartedActivity.data!!
        // The shop link points at the local server's port and carries the app name and the
        // logged-in account as query values.
        assertEquals(rig.server.port, shop.port)
        assertEquals("/web/shop-climate-purifier-filter", shop.path)
        assertEquals("daldevio-climate", shop.getQueryParameter("app"))
        assertEquals(EMAIL, shop.getQueryParameter("account"))
    }
}
