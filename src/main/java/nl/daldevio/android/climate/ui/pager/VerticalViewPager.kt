package nl.daldevio.android.climate.ui.pager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that pages up and down: pages are laid out vertically by a page transformer and each touch
 * is handed to ViewPager with x and y swapped. While disabled it ignores touch; setCurrentItem still pages.
 */
class VerticalViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    init {
        // translationX cancels ViewPager's sideways offset, and translationY moves the page by
        // whole heights. For example, position 1 places the page one height below.
        setPageTransformer(true) { page, position ->
            page.translationX = page.width * -position
            page.translationY = page.height * position
        }
        overScrollMode = OVER_SCROLL_NEVER
    }

    private fun swapXY(event: MotionEvent): MotionEvent {
        val w = width.toFloat()
        val h = height.toFloat()
        // Scales each axis onto the other. On a 1080x1920 pager, y = 960 becomes x = 540.
        event.setLocation(event.y / h * w, event.x / w * h)
        return event
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While disabled, nothing is intercepted, so children still get their touches.
        if (!isEnabled) return false
        val intercepted = super.onInterceptTouchEvent(swapXY(event))
        // Swapping a second time restores the original coordinates, so children see the event
        // unchanged.
        swapXY(event)
        return intercepted
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = isEnabled && super.onTouchEvent(swapXY(event))
}
