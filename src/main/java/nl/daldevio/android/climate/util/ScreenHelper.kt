package nl.daldevio.android.climate.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

object ScreenHelper {

    /** What the activity's window shows now, as a bitmap (1x1 before the window is laid out). */
    @JvmStatic
    fun takeScreenShot(activity: Activity): Bitmap {
        val view = activity.window.decorView
        // createBitmap throws for a width or height of 0, so each side is at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
