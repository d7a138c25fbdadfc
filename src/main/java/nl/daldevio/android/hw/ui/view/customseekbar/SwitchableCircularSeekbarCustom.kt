/*
 * Builds the switchable bar around a CircularGradientSeekBarCustom, hides the toggle and uses its
 * own formatter type. Unlike the base formatter, setting this formatter or the title refreshes the
 * middle text at once.
 */
package nl.daldevio.android.hw.ui.view.customseekbar

import android.content.Context
import android.util.AttributeSet
import nl.daldevio.android.hw.ui.view.switchablecircularseekbar.SwitchableCircularSeekbar

/**
 * A [SwitchableCircularSeekbar] without toggle, always on, with one solid ring colour and pointer colour,
 * showing its formatter's text or else its title.
 */
class SwitchableCircularSeekbarCustom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchableCircularSeekbar(context, attrs, CircularGradientSeekBarCustom(context)) {

    private var title: String? = null

    var seekBarValueFormatterCustom: SeekBarValueFormatterCustom? = null
        set(value) { field = value; refresh() }

    init {
        setShowToggle(false)
    }

    /**
     * The cast holds because the constructor always passes a CircularGradientSeekBarCustom.
     */
    fun setSeekBarListener(listener: CircularGradientSeekBarCustom.OnCircularSeekBarChangeListener?) {
        (seekBar as CircularGradientSeekBarCustom).customListener = listener
    }

    fun setTitle(title: String?) {
        this.title = title
        refresh()
    }

    fun updateCircleColor(color: Int) {
        // Both gradient stops get the same colour, so the ring behind the progress is solid.
        seekBar.circleColors = intArrayOf(color, color)
    }

    fun updatePointerColor(color: Int) {
        seekBar.pointerColor = color
    }

    /**
     * With neither a formatter nor a title, the middle text is null.
     */
    override fun displayString(): CharSequence? =
        seekBarValueFormatterCustom?.convertProgressToDisplayString(this, progress, nMax) ?: title
}
