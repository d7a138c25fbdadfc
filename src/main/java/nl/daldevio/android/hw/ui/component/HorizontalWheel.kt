/*
 * Places item i at the middle plus (i minus position) slot widths, with five slots across the
 * view, and draws the item nearest position larger and in the accent colour. A drag shifts
 * position by the finger's travel in slots; release or cancel rounds it, or for a tap moves it to
 * the tapped slot, then stores the result through snapToPosition. Touch is declined until setup
 * gives items and the view has width.
 */
package nl.daldevio.android.hw.ui.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A row of items that scrolls sideways under the finger and snaps to the item nearest the middle when
 * let go; a tap picks the item tapped. The item in the middle is the selection: a change made by touch
 * is reported to the callback given to [setup] with its index, [snapToPosition] reports nothing.
 */
class HorizontalWheel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var items: List<HorizontalWheelItem> = emptyList()
    private var onSelected: ((Int) -> Unit)? = null
    /**
     * Kept across setup calls, so a new list keeps the old index, clamped to its size.
     */
    private var selected = 0
    /** Scroll position in items: item i is in the middle at i. */
    private var position = 0f
    private var downX = 0f
    private var lastX = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Integer division: a 1080 px view gives 216 px slots; a view under 5 px gives 0, which makes
     * onTouchEvent decline.
     */
    private val itemWidth get() = width / VISIBLE_ITEMS

    fun setup(items: List<HorizontalWheelItem>, onSelected: (Int) -> Unit) {
        this.items = items
        this.onSelected = onSelected
        snapToPosition(selected)
    }

    fun snapToPosition(index: Int) {
        // An empty list gives the range 0..0, so selected becomes 0.
        selected = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        position = selected.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val textSize = height / 4f
        items.forEachIndexed { i, item ->
            val x = width / 2f + (i - position) * itemWidth
            if (x < -itemWidth || x > width + itemWidth) return@forEachIndexed
            // At position 2.4 item 2 is highlighted; at 2.5 roundToInt gives item 3.
            val middle = i == position.roundToInt()
            paint.color = if (middle) ACCENT else Color.GRAY
            paint.textSize = if (middle) textSize * 1.3f else textSize
            val y = height / 2f
            item.icon?.let {
                it.setBounds((x - textSize / 2).toInt(), (y - textSize * 2.2f).toInt(), (x + textSize / 2).toInt(), (y - textSize * 1.2f).toInt())
                it.draw(canvas)
            }
            canvas.drawText(item.title, x, y, paint)
            item.subtitle?.let {
                paint.textSize = textSize * 0.6f
                canvas.drawText(it, x, y + textSize, paint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || items.isEmpty() || itemWidth == 0) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            parent?.requestDisallowInterceptTouchEvent(true)
        } else {
            // Finger travel to the left raises position: moving 108 px left with 216 px slots adds
            // 0.5, clamped to the first and last item.
            position = (position - (event.x - lastX) / itemWidth).coerceIn(0f, items.size - 1f)
            invalidate()
        }
        lastX = event.x
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            val tapped = abs(event.x - downX) < touchSlop
            // For a tap 432 px right of centre with 216 px slots at position 1, the target is 1 +
            // 2 = 3.
            val target = (if (tapped) position + (event.x - width / 2f) / itemWidth else position).roundToInt()
            val previous = selected
            snapToPosition(target)
            // A tap on the selected item, or a drag back to it, reports nothing.
            if (selected != previous) onSelected?.invoke(selected)
        }
        return true
    }

    companion object {
        private const val VISIBLE_ITEMS = 5
        private const val ACCENT = 0xFFE53935.toInt()
    }
}
