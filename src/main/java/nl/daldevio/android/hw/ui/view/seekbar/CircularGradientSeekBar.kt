package nl.daldevio.android.hw.ui.view.seekbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A dial: an arc of [SWEEP] degrees open at the bottom, filled from its start up to the progress (0..[max])
 * with a colour gradient, with a pointer at the progress. Dragging along the ring sets the progress and
 * tells the listener (fromUser true); [setProgress] tells it with fromUser false.
 */
open class CircularGradientSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(seekBar: CircularGradientSeekBar, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: CircularGradientSeekBar)
        fun onStopTrackingTouch(seekBar: CircularGradientSeekBar)
    }

    var listener: OnCircularSeekBarChangeListener? = null

    /** Told of every progress change after the listener, for the view that holds this bar. */
    internal var onProgress: (() -> Unit)? = null

    /**
     * Kept at 1 or more, so the progress-to-angle division never divides by zero.
     */
    var max = 300
        set(value) {
            field = value.coerceAtLeast(1)
            // Re-clamps the progress to the new max, e.g. 250 becomes 200, and reports it with
            // fromUser false.
            setProgress(progress, false)
        }

    private var current = 0
    val progress: Int get() = current

    var progressColors = intArrayOf(0xFF64B5F6.toInt(), 0xFF1565C0.toInt())
        set(value) { field = value; invalidate() }
    var circleColors = intArrayOf(Color.GRAY, Color.GRAY)
        set(value) { field = value; invalidate() }
    var pointerColor = Color.WHITE
        set(value) { field = value; invalidate() }
    var pointerEnabled = true
        set(value) { field = value; invalidate() }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private val stroke get() = min(width, height) * 0.08f
    private val radius get() = min(width, height) / 2f - stroke

    fun setProgress(progress: Int) = setProgress(progress, false)

    protected fun setProgress(value: Int, fromUser: Boolean) {
        val clamped = value.coerceIn(0, max)
        // An unchanged value notifies nobody, so repeated moves over one value report once.
        if (clamped == current) return
        current = clamped
        invalidate()
        notifyProgressChanged(fromUser)
        // Runs after the listener, so the holding view updates its text with the listener's work
        // already done.
        onProgress?.invoke()
    }

    protected open fun notifyProgressChanged(fromUser: Boolean) { listener?.onProgressChanged(this, progress, fromUser) }
    protected open fun notifyStartTracking() { listener?.onStartTrackingTouch(this) }
    protected open fun notifyStopTracking() { listener?.onStopTrackingTouch(this) }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        arcPaint.strokeWidth = stroke
        arcPaint.shader = gradient(circleColors, cx, cy)
        // The ring behind the progress is drawn at alpha 80 of 255.
        arcPaint.alpha = 80
        canvas.drawArc(oval, START, SWEEP, false, arcPaint)
        // Float degrees, e.g. progress 150 of 300 gives 135 degrees.
        val sweep = SWEEP * progress / max
        arcPaint.shader = gradient(progressColors, cx, cy)
        arcPaint.alpha = 255
        canvas.drawArc(oval, START, sweep, false, arcPaint)
        if (pointerEnabled) {
            // Angles run clockwise from three o'clock: the arc starts at 135 (lower left) and ends
            // at 405 = 45 (lower right), leaving the gap at the bottom.
            val angle = Math.toRadians((START + sweep).toDouble())
            val px = cx + radius * cos(angle).toFloat()
            val py = cy + radius * sin(angle).toFloat()
            pointerPaint.color = pointerColor
            canvas.drawCircle(px, py, stroke * 0.8f, pointerPaint)
            // The inner dot is black at half the pointer's alpha.
            pointerPaint.color = Color.argb(Color.alpha(pointerColor) / 2, 0, 0, 0)
            canvas.drawCircle(px, py, stroke * 0.2f, pointerPaint)
        }
    }

    /** A sweep gradient that runs along the arc from its start to its end. */
    private fun gradient(colors: IntArray, cx: Float, cy: Float) =
        SweepGradient(cx, cy, colors, FloatArray(colors.size) { it * SWEEP / 360f / (colors.size - 1) }).apply {
            // Rotated by START so the first colour lies at the start of the arc, not at three
            // o'clock.
            setLocalMatrix(Matrix().apply { setRotate(START, cx, cy) })
        }

    /** Progress for a touch at (x, y): its angle along the arc; in the gap at the bottom, the nearer end. */
    private fun progressAt(x: Float, y: Float): Int {
        // Degrees clockwise from three o'clock (y grows downward), made relative to the start of
        // the arc.
        var angle = Math.toDegrees(atan2((y - height / 2f).toDouble(), (x - width / 2f).toDouble())).toFloat() - START
        // atan2 gives -180..180, so the angle is -315..45 here; adding 720 makes it positive
        // before the modulo.
        angle = (angle + 720f) % 360f
        // The gap is 270..360 along the arc and splits at 315: e.g. 300 goes to the end (max) and
        // 330 to the start (0).
        if (angle > SWEEP) angle = if (angle > SWEEP + (360f - SWEEP) / 2) 0f else SWEEP
        // E.g. 135 degrees with max 300 gives progress 150.
        return (angle / SWEEP * max).roundToInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the ring starts a drag, so the middle stays free for what lies above it.
                if (abs(hypot(event.x - width / 2f, event.y - height / 2f) - radius) > stroke * 2) return false
                parent?.requestDisallowInterceptTouchEvent(true)
                // Start of tracking is told before the first progress change of the drag.
                notifyStartTracking()
                setProgress(progressAt(event.x, event.y), true)
            }
            MotionEvent.ACTION_MOVE -> setProgress(progressAt(event.x, event.y), true)
            MotionEvent.ACTION_UP -> {
                setProgress(progressAt(event.x, event.y), true)
                notifyStopTracking()
            }
            // A cancelled drag ends tracking and leaves the progress where the last move put it.
            MotionEvent.ACTION_CANCEL -> notifyStopTracking()
        }
        return true
    }

    companion object {
        const val START = 135f
        const val SWEEP = 270f
    }
}
