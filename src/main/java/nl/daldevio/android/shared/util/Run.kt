package nl.daldevio.android.shared.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the given [runnable] immediately on the main thread.
 *
 * @param runnable The runnable to be executed.
 */
fun runImmediate(runnable: () -> Unit) = runDelayed(delayMillis = 0, runnable)

/**
 * Runs the given [runnable] after the specified [delaySeconds] on the main thread.
 *
 * @param delaySeconds The delay in seconds before running the [runnable].
 * @param runnable The runnable to be executed.
 */
fun runDelayedSeconds(delaySeconds: Int, runnable: () -> Unit) = runDelayed(delaySeconds * 1000L, runnable)

/**
 * Runs the given [runnable] after the specified [delayMillis] on the main thread.
 *
 * @param delayMillis The delay in milliseconds before running the [runnable].
 * @param runnable The runnable to be executed.
 */
fun runDelayed(delayMillis: Long, runnable: () -> Unit) {
    // A new Handler on the main looper each call, so callers on any thread get the runnable on the
    // main thread; a zero delay still queues it rather than running inline.
    val handler = Handler(Looper.getMainLooper())
    // The delay is relative to uptime, so time spent in deep sleep is not counted.
    handler.postDelayed(Runnable { runnable() }, delayMillis)
}
