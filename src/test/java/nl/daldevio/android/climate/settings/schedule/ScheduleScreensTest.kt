/*
 * Drives the schedule overview and task settings screens against a StandInServer whose devices
 * hold their tasks in a schedules array, then checks both what the screens show and what the
 * server stored. Each test seeds devices and tasks on the server and loads the account's devices
 * into the app's data source with logIn. It then opens the overview and follows the intent the
 * overview starts into ScheduleSettingsActivity. Helpers lay out RecyclerViews by hand and flatten
 * views into their texts, so rows are compared as lists of strings. A settings page is always read
 * through the fragment in fragment_container, which changes as the user moves between pages.
 */
package nl.daldevio.android.climate.settings.schedule

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import nl.daldevio.android.climate.ClimateTestApp
import nl.daldevio.android.climate.EMAIL
import nl.daldevio.android.climate.PASSWORD
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.addClimateDevice
import nl.daldevio.android.climate.application.App
import nl.daldevio.android.climate.confirmDialog
import nl.daldevio.android.climate.requestDevices
import nl.daldevio.android.climate.settings.schedule.overview.base.ScheduleOverviewActivity
import nl.daldevio.android.climate.settings.schedule.task.base.ScheduleSettingsActivity
import nl.daldevio.android.climate.startClimateCloud
import nl.daldevio.android.link.library.awaitUntil
import nl.daldevio.android.standin.StandInServer
import nl.daldevio.android.standin.sha256Hex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The schedule screens as MainSettings opens them (ScheduleOverviewActivity with a plain intent), logged in to the
 * stand-in, whose devices keep their tasks under the per-device schedule API.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ClimateTestApp::class)
class ScheduleScreensTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Each test gets a fresh server, and the login is stored in the app's settings before any
        // screen is built.
        server = startClimateCloud()
        App.getInstance().settings.apply { username = EMAIL; hashedPassword = sha256Hex(PASSWORD); storeSettings() }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs the tasks posted to the main looper that are due now, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The devices of the account, loaded as the app loads them at boot. */
    private fun logIn() = App.getInstance().deviceDataSource.initialize(requestDevices().devices)

    /**
     * The state task() gives a task unless a test passes its own, as the heater task does.
     */
    private val fanState = mapOf("powerOn" to true, "mode" to "Normal", "speed" to "Low", "oscillation" to false)

    /**
     * Builds one task in the server's JSON shape. The on side is always a time event at on with
     * offset 0, and the off side is passed whole, so it can be a time or a sunset event. The days
     * are weekday names such as Monday.
     */
    private fun task(id: String, name: String, on: String, off: Map<String, Any>, vararg days: String, state: Map<String, Any> = fanState) =
        StandInServer.obj("id" to id, "name" to name, "on" to mapOf("event" to "time", "time" to on, "offset" to 0),
            "off" to off, "days" to days.toList(), "state" to state)

    /**
     * The device's schedules array on the server, which Jackson's withArray creates empty if it is
     * missing. Tests seed tasks into it and read saved tasks back from it.
     */
    private fun schedules(id: String) = server.state.devices.getValue(id).withArray("schedules")

    /**
     * Starts the overview with an intent that carries no extras and takes it through setup().
     */
    private fun openOverview(): Activity = Robolectric.buildActivity(ScheduleOverviewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ScheduleOverviewActivity::class.java)).setup().get()

    /** The intent the overview last started the settings page with. */
    private lateinit var started: Intent

    /** The settings activity that the overview started, opened with the overview's intent. */
    private fun openStartedSettings(overview: Activity): FragmentActivity {
        // Takes the intent the overview started for a result, which also removes it from the
        // shadow's queue. The intent is kept in started so that a later receiveResult can match
        // it.
        started = shadowOf(overview).nextStartedActivityForResult.intent
        assertEquals(ScheduleSettingsActivity::class.java.name, started.component!!.className)
        // The page is built from that same intent, so any extras the overview put in it reach the
        // settings screen; idle lets its first fragment settle.
        return Robolectric.buildActivity(ScheduleSettingsActivity::class.java, started).setup().get().also { idle() }
    }

    /**
     * The view of whichever fragment currently fills fragment_container; the call fails if no
     * fragment is there.
     */
    private fun page(activity: FragmentActivity): View = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()

    /** The rows a list shows, laid out on a large screen. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates children only when laid out; 2000 by 4000 pixels leaves room for
        // every row these tests create, so childCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 2000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Flattens a view into the texts of its TextViews, depth first in child order, with EditText
     * and CheckBox counting as TextViews. For example, a task row gives [Mornings, 07:30 – 09:00,
     * Mon, Fri].
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Texts of the latest dialog; the cast fails unless that dialog is a MaterialDialog.
     */
    private fun dialogTexts() = texts((ShadowDialog.getLatestDialog() as MaterialDialog).view)

    /** Turns a picker as the user does: the value changes and its listener hears of it. */
    private fun NumberPicker.turnTo(value: Int) {
        // NumberPicker.setValue does not notify the value-change listener, so the private
        // setValueInternal is called with its notify flag set to true.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(this, value, true)
    }

    /** The only device of the account, a [type] that is off, picked for a new task on the settings page the overview opens. */
    private fun newTaskFor(type: String): FragmentActivity {
        // The device is created off with the id climate/<type>1, for example climate/fan1. With no
        // tasks, the overview shows createNewTask, whose button opens the settings page.
        server.addClimateDevice("climate/${type}1", type, mapOf("powerOn" to false))
        logIn()
        val overview = openOverview()
        awaitUntil { overview.findViewById<View>(R.id.createNewTask).visibility == View.VISIBLE }
        overview.findViewById<View>(R.id.scheduleCreateTaskButton).performClick()
        val settings = openStartedSettings(overview)
        // single fails unless exactly one device row reads just My <type>, for example My fan.
        rows(page(settings).findViewById(R.id.deviceList)).single { texts(it) == listOf("My $type") }.performClick()
        idle()
        return settings
    }

    /** Opens the time page from [row], sets [hour]:[minute] and confirms. */
    private fun setTime(settings: FragmentActivity, row: Int, hour: Int, minute: Int) {
        // Clicking the row puts the time page into fragment_container, so page() is read again
        // after idle.
        page(settings).findViewById<View>(row).performClick()
        idle()
        val timePage = page(settings)
        timePage.findViewById<NumberPicker>(R.id.hourPicker).turnTo(hour)
        timePage.findViewById<NumberPicker>(R.id.timeMinutePicker).turnTo(minute)
        // The set button returns to the settings page; the idle lets that change finish before the
        // caller reads the page.
        timePage.findViewById<View>(R.id.setTimeButton).performClick()
        idle()
    }

    @Test
    fun overviewListsEveryTaskOfEveryDeviceWithItsDaysAndTimes() {
        // Three devices, two of them with tasks. The fan's evening task ends at a sunset event
        // with offset -15, which the overview must show as 15 minutes before sunset.
        server.addClimateDevice("climate/fan1", "fan", mapOf("powerOn" to false))
        server.addClimateDevice("climate/heater1", "heater", mapOf("powerOn" to false))
        server.addClimateDevice("climate/purifier1", "purifier", mapOf("powerOn" to false))
        schedules("climate/fan1").add(task("f1", "Mornings", "07:30", mapOf("event" to "time", "time" to "09:00", "offset" to 0), "Monday", "Friday"))
        schedules("climate/fan1").add(task("f2", "Evenings", "18:00", mapOf("event" to "sunset", "offset" to -15), "Saturday", "Sunday"))
        schedules("climate/heater1").add(task("h1", "Warm up", "06:45", mapOf("event" to "time", "time" to "08:15", "offset" to 0), "Wednesday",
            state = mapOf("powerOn" to true, "mode" to "High", "targetTemperature" to 21)))
        logIn()

        val overview = openOverview()
        awaitUntil { overview.findViewById<View>(R.id.taskListOverview).visibility == View.VISIBLE }
        // Device headers give one text each, and task rows give name, time span and days. For
        // example, Monday and Friday show as Mon, Fri.
        val shown = rows(overview.findViewById(R.id.taskList)).map { texts(it) }

        // The purifier has no task, so no row; each device heads its own tasks.
        assertEquals(5, shown.size)
        assertTrue(shown.containsAll(listOf(listOf("My fan"), listOf("My heater"),
            listOf("Mornings", "07:30 – 09:00", "Mon, Fri"),
            listOf("Evenings", "18:00 – 15 minutes before sunset", "Sat, Sun"),
            listOf("Warm up", "06:45 – 08:15", "Wed"))))
        // containsAll ignores order, so the fan's two tasks are also checked to sit in the two
        // rows right after its header, in either order.
        val fanAt = shown.indexOf(listOf("My fan"))
        assertEquals(setOf("Mornings", "Evenings"), setOf(shown[fanAt + 1][0], shown[fanAt + 2][0]))
        // With tasks present, the offer to create a task stays hidden.
        assertEquals(View.GONE, overview.findViewById<View>(R.id.createNewTask).visibility)
    }

    @Test
    fun anAccountWithoutDevicesIsOfferedToCreateATask() {
        // No device is added, so the data source gets an empty list and the overview must still
        // settle on the create offer.
        logIn()
        val overview = openOverview()
        awaitUntil { overview.findViewById<View>(R.id.createNewTask).visibility == View.VISIBLE }
    }

    @Test
    fun anAirCoolerTaskShowsOnlyTheChosenModeAsSelected() {
        val settings = newTaskFor("aircooler")
        page(settings).findViewById<View>(R.id.airCoolerRowMode).performClick()
        idle()
        val modes = page(settings).findViewById<RecyclerView>(R.id.modeSelectList)
        // Picking Sleep and then Natural must leave exactly one activated row, the one picked
        // last; the 300 ms clock step lets the list's deferred update run before the rows are
        // read.
        for (mode in listOf("Sleep", "Natural")) {
            rows(modes).single { mode in texts(it) }.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(listOf(mode), rows(modes).filter { it.isActivated }.map { texts(it).first() })
        }
    }

    @Test
    fun createAFanTaskWithItsTimesDaysSpeedAndModeAfterTheNoDayCheckRefusesIt() {
        val settings = newTaskFor("fan")
        page(settings).findViewById<EditText>(R.id.taskName).setText("Bedtime")
        // On at 21:30 and off at 23:05; the on row must then read On and At 21:30.
        setTime(settings, R.id.timeOnRow, 21, 30)
        setTime(settings, R.id.timeOffRow, 23, 5)
        assertEquals(listOf("On", "At 21:30"), texts(page(settings).findViewById(R.id.timeOnRow)))
        page(settings).findViewById<View>(R.id.highSpeed).performClick()

        page(settings).findViewById<View>(R.id.fanModeRow).performClick()
        idle()
        rows(page(settings).findViewById(R.id.modeSelectList)).single { "Sleep" in texts(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Back leaves the mode list for the settings page, whose mode value must now read Sleep.
        settings.onBackPressed()
        idle()
        assertEquals("Sleep", page(settings).findViewById<TextView>(R.id.fanModeValue).text.toString())

        // A new task starts on every day: with none chosen the page refuses to save.
        val days = rows(page(settings).findViewById(R.id.daySelectorList)).map { it as CheckBox }
        assertEquals(listOf("M", "T", "W", "T", "F", "S", "S"), days.map { it.text.toString() })
        // Clicking all seven boxes unchecks every day, so saving must show the no-day dialog and
        // write nothing to the server.
        days.forEach { it.performClick() }
        val save = { page(settings).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0); idle() }
        save()
        assertTrue(dialogTexts().contains("Please select at least one day."))
        assertEquals(0, schedules("climate/fan1").size())

        confirmDialog()
        // After the dialog is confirmed, rows 1 and 3 are the two T boxes, Tuesday and Thursday,
        // and these are the days the server must store.
        rows(page(settings).findViewById(R.id.daySelectorList)).let { it[1].performClick(); it[3].performClick() }
        save()
        // The test waits for the page to finish before reading what the server stored.
        awaitUntil { settings.isFinishing }

        val stored = schedules("climate/fan1").single()
        assertEquals("Bedtime", stored["name"].asText())
        assertEquals("21:30", stored["on"]["time"].asText())
        assertEquals("time", stored["off"]["event"].asText())
        assertEquals("23:05", stored["off"]["time"].asText())
        assertEquals(listOf("Tuesday", "Thursday"), stored["days"].map { it.asText() })
        assertEquals("High", stored["state"]["speed"].asText())
        assertEquals("Sleep", stored["state"]["mode"].asText())
        // The page must finish with result code 4.
        assertEquals(4, shadowOf(settings).resultCode)
    }

    @Test
    fun editATasksTimeAndDeleteAnotherTheStandInAndTheOverviewShowBoth() {
        // Two fan tasks with plain time events on one day each, so each shows as a three-text row.
        server.addClimateDevice("climate/fan1", "fan", mapOf("powerOn" to false))
        schedules("climate/fan1").add(task("f1", "Mornings", "07:30", mapOf("event" to "time", "time" to "09:00", "offset" to 0), "Monday"))
        schedules("climate/fan1").add(task("f2", "Evenings", "18:00", mapOf("event" to "time", "time" to "22:00", "offset" to 0), "Sunday"))
        logIn()
        val overview = openOverview()
        // Waits for loading to end, then keeps only rows with three texts, which are task rows,
        // dropping the one-text device header.
        fun shownTasks(): List<List<String>> {
            awaitUntil { overview.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
            return rows(overview.findViewById(R.id.taskList)).map { texts(it) }.filter { it.size == 3 }
        }
        // Clicks the task row with that name and opens the settings page the overview starts for
        // it. This also replaces started, so each returnTo must follow its own open.
        fun open(name: String): FragmentActivity {
            rows(overview.findViewById(R.id.taskList)).single { texts(it).firstOrNull() == name }.performClick()
            return openStartedSettings(overview)
        }
        /** Hands the settings page's result back to the overview, as Android does when it closes. */
        fun returnTo(settings: FragmentActivity) {
            awaitUntil { settings.isFinishing }
            // The shadow does not deliver the closed page's result by itself, so it is handed to
            // the overview with the intent it was started with, then the looper is drained.
            shadowOf(overview).receiveResult(started, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
            idle()
        }
        assertEquals(2, shownTasks().size)

        // Edit: the changed off time is saved when the page is left with the back key.
        val edit = open("Mornings")
        assertEquals("Mornings", page(edit).findViewById<EditText>(R.id.taskName).text.toString())
        setTime(edit, R.id.timeOffRow, 10, 45)
        // Only a key-down is sent, and no save is clicked; the changed 10:45 off time must still
        // reach the server and the overview.
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        returnTo(edit)
        assertEquals("10:45", schedules("climate/fan1").single { it["id"].asText() == "f1" }["off"]["time"].asText())
        assertTrue(shownTasks().contains(listOf("Mornings", "07:30 – 10:45", "Mon")))

        // Delete, confirmed in the dialog.
        val delete = open("Evenings")
        // Deleting asks for confirmation first. Confirming removes f2 on the server and, once the
        // result is handed back, removes it from the overview too.
        page(delete).findViewById<View>(R.id.deleteTaskButton).performClick()
        idle()
        assertTrue(dialogTexts().contains("Do you want to delete this task?"))
        confirmDialog()
        returnTo(delete)
        assertEquals(listOf("f1"), schedules("climate/fan1").map { it["id"].asText() })
        assertEquals(listOf(listOf("Mornings", "07:30 – 10:45", "Mon")), shownTasks())
    }
}
