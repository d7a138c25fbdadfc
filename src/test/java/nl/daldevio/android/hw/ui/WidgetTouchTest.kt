/*
 * Tests custom widgets by hosting each in a FrameLayout as a BaseActivity's content, measured and
 * laid out exactly at 400 by 400 px. Each widget is then fed synthetic MotionEvent gestures
 * through dispatchTouchEvent. touch() turns a list of points into one gesture and idles the main
 * looper afterwards so posted work runs. Listeners write into local lists, and each test asserts
 * on those records, on the widget's progress, value or page, and on its visible text through
 * findViewWithText.
 */
package nl.daldevio.android.hw.ui

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.PagerAdapter
import nl.daldevio.android.climate.activity.BaseActivity
import nl.daldevio.android.climate.ui.pager.VerticalViewPager
import nl.daldevio.android.hw.ui.component.HorizontalWheel
import nl.daldevio.android.hw.ui.component.HorizontalWheelItem
import nl.daldevio.android.hw.ui.view.buttonbar.ButtonBar
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry
import nl.daldevio.android.hw.ui.view.customseekbar.CircularGradientSeekBarCustom
import nl.daldevio.android.hw.ui.view.customseekbar.SeekBarValueFormatterCustom
import nl.daldevio.android.hw.ui.view.customseekbar.SwitchableCircularSeekbarCustom
import nl.daldevio.android.hw.ui.view.numberpicker.HwMaterialNumberPicker
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SeekBarValueFormatter
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar
import nl.daldevio.android.hw.ui.view.toggle.OnToggleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each widget is hosted as the screens host it, in a BaseActivity, laid out at 400 x 400 px, and driven by touch.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetTouchTest {
    /**
     * Set up once per test, since JUnit creates a new instance for each test method.
     */
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    /**
     * Replaces the activity's content each call and returns the same view, laid out, for chaining.
     */
    private fun <V : View> host(view: V): V {
        activity.setContentView(FrameLayout(activity).apply { addView(view, 400, 400) })
        return layOut(view)
    }

    /**
     * Kept apart from host so a widget can be laid out again after its children change, as the
     * button bar test does.
     */
    private fun <V : View> layOut(view: V): V {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 400)
        return view
    }

    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        // The first point is DOWN and the last UP, the rest MOVE; with a single point the when
        // matches 0 first, so the gesture is a lone DOWN with no UP.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // All events share one down time and are 20 ms apart, so three points span 40 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20L, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchableSeekbarMapsValuesAndTakesDragsOnlyWhileSwitchedOn() {
        val bar = host(SwitchableCircularSeekbar(activity))
        val events = mutableListOf<String>()
        val toggles = mutableListOf<Boolean>()
        // The air conditioner's mapping: 16..31 degrees over nMax 300, 20 progress a degree.
        bar.seekBarValueFormatter = (object : SeekBarValueFormatter {
            // Worked: value 22 gives (22 - 16) * 300 / 15 = 120, with integer division.
            override fun convertValueToProgress(value: Number, nMax: Int) = (value.toInt() - 16) * nMax / 15
            // Worked: progress 150 gives 150 / 20 + 16 = 23.5, and Math.round makes it 24.
            override fun convertProgressToValue(progress: Int, nMax: Int): Number = Math.round(progress / (nMax / 15f) + 16)
            override fun convertProgressToDisplayString(seekBar: SwitchableCircularSeekbar, progress: Int, nMax: Int) =
                SpannableString(if (seekBar.isChecked()) "${convertProgressToValue(progress, nMax)}°C" else "Off")
            override fun convertDisplayStringToProgress(seekBar: SwitchableCircularSeekbar, displayString: SpannableString, nMax: Int) = 0
        })
        bar.setSeekBarListener(object : CircularGradientSeekBar.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(seekBar: CircularGradientSeekBar, progress: Int, fromUser: Boolean) { events += "change $progress $fromUser" }
            override fun onStartTrackingTouch(seekBar: CircularGradientSeekBar) { events += "start" }
            override fun onStopTrackingTouch(seekBar: CircularGradientSeekBar) { events += "stop" }
        })
        bar.toggleListener = OnToggleListener { toggles += it }

        // Set by code, so the listener hears progress 120 with fromUser false.
        bar.setValue(22, true)
        assertEquals(120, bar.progress)
        assertEquals(22, bar.getValue())
        assertEquals(listOf("change 120 false"), events)

        // The top of the ring is half way along the 270 degree arc: progress 150, 23.5 degrees, shown as 24.
        touch(bar, 200f to 34f, 200f to 33f)
        // The drag is framed by start and stop, with the change reported as from the user in
        // between.
        assertEquals(listOf("change 120 false", "start", "change 150 true", "stop"), events)
        assertEquals(24, bar.getValue())
        assertTrue(bar.findViewWithText("24°C"))

        // Switched off by hand: the listener hears it, the text says so and a drag moves nothing.
        val toggle = (0 until bar.childCount).map { bar.getChildAt(it) }.filterIsInstance<SwitchCompat>().single()
        // A click on the embedded switch is a change by hand, so the toggle listener receives
        // false.
        toggle.performClick()
        assertEquals(listOf(false), toggles)
        assertTrue(bar.findViewWithText("Off"))
        // A lone DOWN 168 px from the centre towards the bottom right, about (318.8, 318.8); while
        // off, the progress stays at 150.
        touch(bar, 200f + 168f * 0.7071f to 200f + 168f * 0.7071f)
        assertEquals(150, bar.progress)

        // Switched on by code: no toggle event, drags work again (bottom left end of the arc is 0).
        bar.setChecked(true, true)
        // A lone DOWN at the same radius towards the bottom left, about (81.2, 318.8).
        touch(bar, 200f - 168f * 0.7071f to 200f + 168f * 0.7071f)
        assertEquals(listOf(false), toggles)
        assertEquals(0, bar.progress)
    }

    /**
     * Searches descendants with View.findViewsWithText, which matches text containing the string
     * and ignores case.
     */
    private fun ViewGroup.findViewWithText(text: String): Boolean {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.isNotEmpty()
    }

    @Test
    fun customSeekbarReportsDragsToItsListenerAndShowsItsFormattersText() {
        val bar = host(SwitchableCircularSeekbarCustom(activity))
        // Set first so the progress and the touch below use a maximum of 45.
        bar.nMax = 45
        val changes = mutableListOf<Pair<Int, Boolean>>()
        bar.setSeekBarListener(object : CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener {
            override fun onProgressChanged(seekBar: CircularGradientSeekBarCustom, progress: Int, fromUser: Boolean) { changes += progress to fromUser }
            override fun onStartTrackingTouch(seekBar: CircularGradientSeekBarCustom) {}
            override fun onStopTrackingTouch(seekBar: CircularGradientSeekBarCustom) {}
        })
        bar.seekBarValueFormatterCustom = (object : SeekBarValueFormatterCustom {
            override fun convertValueToProgress(value: Number, nMax: Int) = 0
            override fun convertProgressToValue(progress: Int, nMax: Int): Number = 0
            override fun convertProgressToDisplayString(seekBar: SwitchableCircularSeekbarCustom, progress: Int, nMax: Int) = SpannableString("at $progress")
            override fun convertDisplayStringToProgress(seekBar: SwitchableCircularSeekbarCustom, displayString: SpannableString, nMax: Int) = 0
        })
        // Set by code, so it is reported as 23 with fromUser false.
        bar.progress = 23
        // A lone DOWN at the bottom right end of the arc, expected to give the maximum, 45, as a
        // user change.
        touch(bar, 200f + 168f * 0.7071f to 200f + 168f * 0.7071f)
        assertEquals(listOf(23 to false, 45 to true), changes)
        assertTrue(bar.findViewWithText("at 45"))
    }

    @Test
    fun buttonBarReportsTheEnabledButtonTappedAndShowsEntriesAddedLater() {
        // Entries are added to this list after setButtons and announced with notifyItemChanged, so
        // the bar is expected to read the list it was given.
        val entries = ArrayList<ButtonEntry>()
        val bar = host(ButtonBar(activity))
        bar.setButtons(entries)
        val clicked = mutableListOf<Int?>()
        bar.buttonListener = (object : ButtonBar.ButtonClickListener {
            override fun onButtonClick(buttonEntry: ButtonEntry) { clicked += buttonEntry.id }
        })
        entries += ButtonEntry(0, null, android.R.drawable.ic_menu_rotate, null, "Cool", null, "Mode", false)
        entries += ButtonEntry(1, null, android.R.drawable.ic_menu_rotate, null, "Low", null, "Speed", false)
        bar.notifyItemChanged(0)
        // The second button is disabled before its change is announced.
        bar.getButtonForId(1)!!.isEnabled = false
        bar.notifyItemChanged(1)
        // Laid out again so the added buttons get bounds before they are tapped.
        layOut(bar)

        touch(bar, 100f to 20f, 100f to 20f)
        touch(bar, 300f to 20f, 300f to 20f)
        // Taps at x 100 and 300 on the top row; only id 0 is recorded since the other entry's
        // button is disabled.
        assertEquals(listOf<Int?>(0), clicked)
    }

    @Test
    fun wheelSnapsToTheNearestItemAndReportsOnlyTouchSelections() {
        val wheel = host(HorizontalWheel(activity))
        val picked = mutableListOf<Int>()
        // Fifteen items, 16° to 30°, at positions 0 to 14; the callback records each reported
        // position.
        wheel.setup((16..30).map { HorizontalWheelItem("$it°", null, null) }) { picked += it }
        // A selection made by code, absent from picked, as the wheel reports only touch
        // selections.
        wheel.snapToPosition(5)
        // Items are 80 px wide: a drag of 150 px to the left moves 1.9 items and snaps to item 7.
        touch(wheel, 300f to 200f, 220f to 200f, 150f to 200f)
        // A tap one item right of the middle picks that item.
        touch(wheel, 280f to 200f, 280f to 200f)
        // Position 5 moved by 150 / 80 = 1.875 items is 6.875, nearest 7; the tap at x 280 is one
        // 80 px item right of centre 200, so 8.
        assertEquals(listOf(7, 8), picked)
    }

    @Test
    fun verticalPagerPagesOnAnUpwardSwipeOnlyWhileEnabled() {
        val pages = listOf(FrameLayout(activity), FrameLayout(activity))
        val pager = VerticalViewPager(activity)
        // The pages are the pager's own children, so instantiateItem only hands them back without
        // adding them.
        pages.forEach { pager.addView(it) }
        // Like the app's timer and schedule dialogs: the pages are views the pager already holds.
        pager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int) = pages[position]
            override fun getCount() = 2
            override fun isViewFromObject(view: View, item: Any) = view === item
        }
        host(pager)
        pager.isEnabled = false
        // An upward swipe of 300 px in three 100 px moves, ignored while the pager is disabled.
        touch(pager, 200f to 350f, 200f to 250f, 200f to 150f, 200f to 50f)
        assertEquals(0, pager.currentItem)
        pager.isEnabled = true
        touch(pager, 200f to 350f, 200f to 250f, 200f to 150f, 200f to 50f)
        // The same swipe, once enabled, turns to the second page.
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun numberPickerReportsATapBelowTheMiddle() {
        val picker = host(HwMaterialNumberPicker(activity))
        picker.minValue = 1
        picker.maxValue = 24
        picker.value = 3
        val changes = mutableListOf<Pair<Int, Int>>()
        picker.setOnValueChangedListener { _, old, new -> changes += old to new }
        // A tap 10 px above the bottom edge, well below the middle row at y 200.
        touch(picker, 200f to 390f, 200f to 390f)
        // Robolectric does not draw, so the scroll is advanced by hand: 20 steps of 50 ms, one
        // second in all, each followed by computeScroll.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            picker.computeScroll()
        }
        assertEquals(listOf(3 to 4), changes)
    }
}
