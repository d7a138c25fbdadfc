/*
 * Shrinks the first bitmap given to execute eightfold with filtering, blurs its packed ARGB pixels
 * with two rounds of row-then-column box blur, and passes the drawable to the callback on the
 * worker thread.
 */
package nl.daldevio.android.climate.util

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask

/** Blurs a screenshot off the UI thread (scaled down, then box-blurred) and hands it to [result]. */
@Suppress("DEPRECATION")
class WindowBlurTask(private val result: WindowBlurTaskResult) : AsyncTask<Bitmap, Void, Unit>() {

    override fun doInBackground(vararg params: Bitmap) {
        val source = params[0]
        // Integer division: 1080x1920 becomes 135x240; coerceAtLeast keeps a source under 8 px
        // from giving a zero side.
        val small = Bitmap.createScaledBitmap(source, (source.width / SCALE).coerceAtLeast(1), (source.height / SCALE).coerceAtLeast(1), true)
        val w = small.width
        val h = small.height
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        repeat(2) {
            boxBlur(pixels, w, h, 1, w)
            boxBlur(pixels, h, w, w, 1)
        }
        val blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        result.processedBackgroundImage(BitmapDrawable(null, blurred))
    }

    /** Averages each pixel with its [RADIUS] neighbours along one direction ([step] apart, lines [lineStep] apart). */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int) {
        // Each line is copied first so the averages read unblurred values, not ones this pass has
        // already written.
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[l * lineStep + i * step]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                // At the edges the window is clipped and n counts only real pixels: with RADIUS 3,
                // i=0 averages 4 values.
                for (j in (i - RADIUS).coerceAtLeast(0)..(i + RADIUS).coerceAtMost(length - 1)) {
                    val c = line[j]
                    // ushr keeps alpha in 0..255; shr would make alpha above 127 negative.
                    a += c ushr 24; r += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF; n++
                }
                pixels[l * lineStep + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }

    companion object {
        private const val SCALE = 8
        private const val RADIUS = 3
    }
}
