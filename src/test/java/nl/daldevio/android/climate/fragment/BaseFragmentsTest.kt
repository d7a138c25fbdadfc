package nl.daldevio.android.climate.fragment

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import nl.daldevio.android.climate.R
import nl.daldevio.android.climate.activity.BaseActivity
import nl.daldevio.android.climate.control.base.MessageCardDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BaseFragmentsTest {
    /**
     * The controller is kept so the tests can pause and resume the activity. Setup has already
     * brought it to resumed.
     */
    private val controller = Robolectric.buildActivity(BaseActivity::class.java).setup()
    private val activity = controller.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun activityIsRunningOnlyWhileResumed() {
        assertTrue(activity.isRunning)
        // Pausing turns isRunning off, and resuming turns it back on.
        controller.pause()
        assertFalse(activity.isRunning)
        controller.resume()
        assertTrue(activity.isRunning)
    }

    @Test
    @Suppress("DEPRECATION")
    fun messageCardShowsItsTextOnABlurredScreenAndClosesOnTheCross() {
        // The arguments are header title, icon, a second text and message. The assertions below
        // check the header title and the message.
        val card = MessageCardDialogFragment.newInstance("Filter", android.R.drawable.ic_dialog_info, "Purifier", "Replace the filter")
        card.show(activity.fragmentManager, "card")
        idle()
        val view = card.view!!
        assertEquals("Filter", view.findViewById<TextView>(R.id.headerTitle).text.toString())
        assertEquals("Replace the filter", view.findViewById<TextView>(R.id.messageText).text.toString())

        // The blur runs off the UI thread and then sets the window background.
        val deadline = System.currentTimeMillis() + 5000
        while (card.dialog.window!!.decorView.background !is BitmapDrawable && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        // The check is repeated after the loop because the loop can also end at the deadline.
        assertTrue(card.dialog.window!!.decorView.background is BitmapDrawable)

        view.findViewById<android.view.View>(R.id.closeButton).performClick()
        idle()
        assertFalse(card.isAdded)
    }

    @Test
    fun errorDialogOffersRetryThatRunsTheGivenAction() {
        val fragment = OverlayFragment()
        // The fragment is added without a container, under the tag "overlay".
        activity.supportFragmentManager.beginTransaction().add(fragment, "overlay").commitNow()
        var retried = false
        fragment.showErrorDialog { retried = true }
        idle()
        val dialog = fragment.messageDialog
        assertTrue(dialog.isShowing)
        // The positive button is labelled Retry, and clicking it must run the lambda given to
        // showErrorDialog.
        assertEquals("Retry", dialog.getActionButton(WhichButton.POSITIVE).text.toString())
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        assertTrue(retried)

        // Pausing the activity must dismiss the open dialog.
        controller.pause()
        assertFalse(dialog.isShowing)
    }
}
