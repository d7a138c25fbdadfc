/*
 * Routes the dial's three notifications to customListener and passes this subclass, so the
 * listener needs no cast. Because all three hooks are overridden, the base listener is never told.
 * Touch still reports fromUser true and setProgress reports false, as in the base bar.
 */
package nl.daldevio.android.hw.ui.view.customseekbar

import android.content.Context
import android.util.AttributeSet
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar

/** The dial of [SwitchableCircularSeekbarCustom]: a [CircularGradientSeekBar] with its own listener type. */
class CircularGradientSeekBarCustom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CircularGradientSeekBar(context, attrs) {

    interface OnCircularSeekBarChangeListener {
        fun onProgressChanged(seekBar: CircularGradientSeekBarCustom, progress: Int, fromUser: Boolean)
        fun onStartTrackingTouch(seekBar: CircularGradientSeekBarCustom)
        fun onStopTrackingTouch(seekBar: CircularGradientSeekBarCustom)
    }

    var customListener: OnCircularSeekBarChangeListener? = null

    override fun notifyProgressChanged(fromUser: Boolean) { customListener?.onProgressChanged(this, progress, fromUser) }
    override fun notifyStartTracking() { customListener?.onStartTrackingTouch(this) }
    override fun notifyStopTracking() { customListener?.onStopTrackingTouch(this) }
}
