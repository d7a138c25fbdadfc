package nl.daldevio.android.climate.util

import android.graphics.drawable.Drawable

/**
 * The drawable arrives off the UI thread. Implementers must switch to the UI thread before putting
 * it in a view.
 */
interface WindowBlurTaskResult {
    /** Called from the background thread with the blurred screenshot. */
    fun processedBackgroundImage(bgDrawable: Drawable)
}
