package nl.daldevio.android.climate.control

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.node.ObjectNode
import nl.daldevio.android.climate.R
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.link.library.base.LibObjectMapper
import androidx.fragment.app.Fragment
import com.fasterxml.jackson.databind.JsonNode
import com.github.fge.jsonpatch.JsonPatch
import nl.daldevio.android.climate.activity.BaseActivity
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.climate.control.base.ClimateStateUpdate
import nl.daldevio.android.climate.control.base.DeviceView
import nl.daldevio.android.climate.websocket.WebSocketService
import nl.daldevio.android.climate.websocket.message.device.DevicePatchMessage
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.link.library.climate.device.ClimateDevice
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum
import nl.daldevio.android.standin.StandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Hosts a control page as the home screen does: its patches go out through the climate websocket. */
class ControlHostActivity : BaseActivity(), ClimateStateUpdate<ClimateDevice<*>> {
    lateinit var service: WebSocketService

    /**
     * The send result is ignored; tests check the effect on the server instead.
     */
    override fun sendDevicePatch(device: ClimateDevice<*>, patch: JsonPatch) {
        service.send(DevicePatchMessage(device.identifier, patch)) { _, _ -> }
    }
}

/**
 * The stand-in holding one device of [type] with [state] on a logged-in account, App selecting it, and the page
 * made as DevicePageAdapter makes it (setDevice + setIdentifier) in a [ControlHostActivity] whose websocket has
 * subscribed the device.
 */
class ControlPageRig<T : ClimateDevice<*>>(device: T, type: AuthGatewayTypeEnum, state: Map<String, Any>,
                                           page: Fragment, model: String? = null) {
    /**
     * For example "climate/" + type.value + "-1"; one device per rig.
     */
    val id = "climate/${type.value}-1"
    val server: StandInServer = startClimateCloud()
    val activity: ControlHostActivity
    val view: View

    init {
        server.addClimateDevice(id, type.value, state)
        // With no model the field becomes JSON null, replacing the "<type>-1" that
        // addClimateDevice set.
        server.state.devices.getValue(id).put("model", model)
        val app = App.getInstance()
        app.setSelectedDeviceIdentifier(id)
        device.identifier = id
        device.type = type
        app.deviceDataSource.addDevice(device)

        activity = Robolectric.buildActivity(ControlHostActivity::class.java).setup().get()
        // Created but not bound; the host holds it directly.
        activity.service = Robolectric.buildService(WebSocketService::class.java).create().get()
        @Suppress("UNCHECKED_CAST")
        (page as DeviceView<T>).apply { setDevice(device); setIdentifier(id) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        view = page.requireView()
        activity.window.decorView.apply {
            // A fixed 480×800 layout gives views real sizes. dragToTop works from bar.width and
            // bar.height, which are 0 without it.
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 800)
        }
        // Subscribes before connecting so the first frame after connect carries this device.
        activity.service.subscribe(id)
        activity.service.connect()
        // The state arrives only from the server's push, so the page is not checked before it has
        // one.
        awaitUntil { app.deviceDataSource.getDevice(id).state != null }
        idle()
    }

    /** The device's state as the stand-in stores it. */
    fun stored(): JsonNode = server.state.devices.getValue(id).path("state")

    /** The device's state as the app's data source holds it, in the same JSON names. */
    fun held(): JsonNode = LibObjectMapper.getInstance().valueToTree<JsonNode>(App.getInstance().deviceDataSource.getDevice(id)).path("state")

    /** Waits until the stand-in's stored state satisfies [check] and so does the app's, from the patch pushed back. */
    fun awaitStored(check: (JsonNode) -> Boolean) {
        awaitUntil { check(stored()) && check(held()) }
        idle()
    }

    /** The device reports a new state: the stand-in stores it and pushes the device's frame to the app. */
    fun devicePushes(change: (ObjectNode) -> Unit) {
        // Edits the server's stored state in place; nothing is sent yet.
        change(stored() as ObjectNode)
        activity.service.unsubscribe(id)
        // Subscribing again makes the server send the device's frame anew, carrying the edited
        // state.
        activity.service.subscribe(id)
        awaitStored { it == stored() }
    }

    /** Whether a view of the page (or of [root]) shows [text]. */
    fun shows(text: String, root: View = view): Boolean =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /** Clicks the button bar's button at [index]. */
    fun clickBar(index: Int) {
        find<ButtonBar>(R.id.buttonBar).getChildAt(index).performClick()
        idle()
    }

    /** The platform dialog fragment the page opened under [tag], laid out so its lists have their rows. */
    fun dialog(tag: String): View {
        idle()
        val view = activity.fragmentManager.findFragmentByTag(tag).view!!
        // AT_MOST lets the dialog take its own height up to 1600, so the list lays out all its
        // rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 480, view.measuredHeight)
        return view
    }

    /** Clicks the row of the dialog's list that shows [title]. */
    fun clickRow(dialog: View, title: String) {
        val list = dialog.findViewById<RecyclerView>(R.id.modeSelectList)
        (0 until list.childCount).map { list.getChildAt(it) }.single { shows(title, it) }.performClick()
        idle()
    }

    /** The page's on/off switch in its circular seek bar. */
    fun toggle(bar: ViewGroup): SwitchCompat = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<SwitchCompat>().single()

    /** Drags the circular seek bar [bar] to the top of its ring, half way along its arc. */
    fun dragToTop(bar: View) {
        val down = SystemClock.uptimeMillis()
        val x = bar.width / 2f
        // Touches at 9% of the height and lifts at 8.5%, near the top centre of the ring. The 20
        // ms gap counts as a tap-and-drag, not a long press.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.height * 0.09f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, x, bar.height * 0.085f, 0))
        idle()
    }

    /** Lets the pages' 400 ms double-click guard pass. */
    fun idle() {
        // The guard counts wall-clock time, so the thread sleeps; idleFor then runs the looper's
        // delayed work over the same span.
        Thread.sleep(450)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
    }

    fun <V : View> find(id: Int): V = view.findViewById(id)
}
