package nl.daldevio.android.climate.ui

import android.view.View

object ViewAnimationHelper {

    /** Fades [view] in when [visibility] is VISIBLE, else fades it out and then gives it [visibility]. */
    @JvmStatic
    fun fadeViewBetweenVisibleAndGone(view: View, visibility: Int) {
        val duration = view.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // Stops a fade still running, so an earlier fade-out cannot later hide a view that is now
        // being shown.
        view.animate().cancel()
        if (visibility == View.VISIBLE) {
            // A view that is already visible fades up from its current alpha instead of first
            // jumping to 0.
            if (view.visibility != View.VISIBLE) view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(duration)
        } else {
            view.animate().alpha(0f).setDuration(duration).withEndAction { view.visibility = visibility }
        }
    }
}
