package nl.daldevio.android.climate.main

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import nl.daldevio.android.climate.websocket.WebSocketService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Plays the phone's part, which Robolectric leaves to its user: launches the manifest's launcher activity,
 * opens each activity that the top one starts (one outside the app is only recorded), hands a
 * finished activity's result to the one below, and binds the app's websocket service when it is asked for.
 */
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The controllers from bottom to top. Once an activity is launched the list is never empty,
     * because the bottom one is never popped.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /** Every activity started, in order. */
    val started = mutableListOf<Intent>()
    /**
     * Throws until something is launched.
     */
    val top: Activity get() = stack.last().get()

    /**
     * Fails if the manifest declares no launcher activity.
     */
    fun launch(): AppHost = apply { open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) }

    fun open(intent: Intent) {
        // Recorded before the checks below, so intents that open nothing are still listed.
        started += intent
        @Suppress("UNCHECKED_CAST")
        val type = try { Class.forName(intent.component?.className ?: return) as Class<Activity> } catch (e: ClassNotFoundException) { return }
        // The first screen's bind creates the service, which connects for the account the app then holds.
        if (stack.isEmpty()) {
            val service = Robolectric.buildService(WebSocketService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, WebSocketService::class.java), service.onBind(Intent()))
        }
        // The previous screen is paused and stopped before the new one is set up, as on a device.
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * Hands [intent] to its running activity, as Android does for a singleTask one: the activities above it close
     * (cancelled), it gets the intent as a new one and comes back.
     */
    fun deliver(intent: Intent) {
        started += intent
        // Pops until the intent's class is on top. If no screen matches, the stack empties and top
        // throws.
        while (top.javaClass.name != intent.component!!.className) {
            val screen = stack.removeAt(stack.size - 1)
            screen.pause().stop().destroy()
            // Each screen below gets RESULT_CANCELED for the popped screen's intent.
            shadowOf(top).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        }
        stack.last().newIntent(intent).restart().resume()
    }

    /** Runs the app (main looper and its clock, the network on its own threads) until [done] holds. */
    fun runUntil(done: () -> Boolean) {
        // A wall-clock limit of 15 s for each wait.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Moves the looper clock 50 ms per round while real time advances only about 5 ms, so
            // delayed posts run quickly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            follow()
            // Gives the network threads real time to deliver.
            Thread.sleep(5)
        }
    }

    private fun follow() {
        val screen = stack.last()
        // A newly started activity is handled first, at most one per round.
        shadowOf(screen.get()).nextStartedActivity?.let { return open(it) }
        // The bottom screen stays even when it finishes.
        if (screen.get().isFinishing && stack.size > 1) {
            stack.removeAt(stack.size - 1)
            val shadow = shadowOf(screen.get())
            screen.pause().stop().destroy()
            // Restarted, given the result, then resumed: the result arrives before the screen
            // below resumes.
            stack.last().restart()
            shadowOf(top).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
            stack.last().resume()
        }
    }

    /** The dialog on screen, if one is. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts the screen shows, top to bottom: each visible text, an empty field's hint, and the open dialog's. */
    fun screenText(): String {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            // A view that is not VISIBLE hides its whole subtree. Only an EditText falls back to
            // its hint when its text is empty.
            if (view is TextView) (view.text?.takeIf { it.isNotEmpty() } ?: (view as? EditText)?.hint)?.let { lines += it.toString() }
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(top.window.decorView)
        dialog?.window?.decorView?.let { walk(it) }
        return lines.joinToString("\n")
    }

    /** Draws the top screen at phone size into [file] as a PNG (native graphics). */
    fun writePng(file: File) {
        val view = top.window.decorView
        // A fixed 720×1280 exact size, so the image does not depend on the test's display.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
