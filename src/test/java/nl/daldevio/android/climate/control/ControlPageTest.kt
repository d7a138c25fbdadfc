package nl.daldevio.android.climate.control

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.control.base.DeviceView
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.websocket.WebSocketService
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A control page against the stand-in: the account's device list loaded, the device selected in App, the page
 * made as DevicePageAdapter makes it and shown in the host, then every device subscribed, as the app starts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
abstract class ControlPageTest {
    lateinit var server: StandInServer
    lateinit var host: ControlHostActivity
    private lateinit var service: WebSocketService

    @Before
    fun startStandIn() {
        server = startClimateCloud()
    }

    @After
    fun stopStandIn() {
        // Initialized only when show ran, so a test that never showed a page skips the disconnect.
        if (::service.isInitialized) service.disconnect()
        server.shutdown()
    }

    @Suppress("UNCHECKED_CAST")
    fun <D : ClimateDevice<*>, P> show(id: String, page: P): P where P : Fragment, P : DeviceView<D> {
        val dataSource = App.getInstance().deviceDataSource
        // The device list must be loaded before getDevice, which otherwise finds nothing to
        // select.
        dataSource.initialize(requestDevices().climateDevices)
        App.getInstance().setLastSelectedDevice(dataSource.getDevice(id))
        page.setDevice(dataSource.getDevice(id) as D)
        page.setIdentifier(id)
        host = Robolectric.buildActivity(ControlHostActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        // Bound as the screens bind it; the page is already added so the first frames reach it.
        service = Robolectric.buildService(WebSocketService::class.java).create().bind().get()
        host.service = service
        // Subscribed last, after the page is shown, as the app does on start.
        dataSource.subscribeToAll(service)
        return page
    }

    /** The device's state as the stand-in stores it. */
    fun stored(id: String) = server.state.devices.getValue(id)["state"]

    /** A tap, after the pages' guard against double taps (400 ms on the wall clock), and what it sets off. */
    fun tap(view: View) {
        // The guard measures wall-clock time, which the paused looper does not advance, so the
        // thread really sleeps 450 ms.
        Thread.sleep(450)
        shadowOf(Looper.getMainLooper()).idle()
        view.performClick()
        // Advances the looper clock by 300 ms so delayed work from the click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** A finger put down at [points] in turn and lifted at the last. */
    fun touch(view: View, vararg points: Pair<Float, Float>) {
        // Events are 20 ms apart: the first is DOWN, the last UP. With one point only a DOWN goes
        // out, with no UP.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun await(done: () -> Boolean) = awaitUntil(done)

    /** Picks the row at [position] of the open mode or speed dialog shown under [tag]; the dialog closes. */
    @Suppress("DEPRECATION")
    fun pick(tag: String, position: Int) {
        // The dialogs are platform fragments, so the deprecated platform fragmentManager finds
        // them, not the support one.
        val dialog = host.fragmentManager.findFragmentByTag(tag)
        val list = dialog.view.findViewById<RecyclerView>(R.id.modeSelectList)
        tap(list.findViewHolderForAdapterPosition(position)!!.itemView)
        // A pick must close the dialog; one still added fails here.
        assertFalse(dialog.isAdded)
    }
}
