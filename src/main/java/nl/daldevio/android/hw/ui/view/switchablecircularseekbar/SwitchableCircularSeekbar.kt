package nl.daldevio.android.hw.ui.view.switchablecircularseekbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import nl.daldevio.android.hw.ui.view.seekbar.CircularGradientSeekBar
import nl.daldevio.android.hw.ui.view.toggle.OnToggleListener

/**
 * A [CircularGradientSeekBar] with a text in its middle (supertitle, the formatter's text for the progress,
 * subtitle) and an on/off toggle in the gap at its bottom. The progress can be dragged only while the bar
 * is enabled and switched on; flipping the toggle by hand tells the [OnToggleListener], setting it by code
 * does not.
 */
open class SwitchableCircularSeekbar protected constructor(
    context: Context,
    attrs: AttributeSet?,
    protected val seekBar: CircularGradientSeekBar
) : FrameLayout(context, attrs) {

    /**
     * The public constructors use a plain bar; subclasses pass their own through the protected
     * one.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, CircularGradientSeekBar(context))
    constructor(context: Context) : this(context, null)

    private val supertitleView = text(14f)
    protected val titleView = text(40f)
    private val subtitleView = text(14f)
    private val toggle = SwitchCompat(context)
    private var checked = true
    /**
     * True while code sets the toggle, so its change listener skips that change.
     */
    private var settingToggle = false

    var toggleListener: OnToggleListener? = null

    /** Asked for the text at the bar's next change, not when set: the pages' formatters read a device that may have no state yet. */
    var seekBarValueFormatter: SeekBarValueFormatter? = null

    /**
     * A new max re-clamps the progress and reports any change with fromUser false.
     */
    var nMax: Int
        get() = seekBar.max
        set(value) { seekBar.max = value }

    /**
     * Setting the progress from code reports it with fromUser false.
     */
    var progress: Int
        get() = seekBar.progress
        set(value) = seekBar.setProgress(value)

    init {
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(supertitleView)
            addView(titleView)
            addView(subtitleView)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // Set before the listener is attached, so the initial state reaches neither listener nor
        // refresh.
        toggle.isChecked = checked
        toggle.setOnCheckedChangeListener { _, isChecked ->
            if (!settingToggle) {
                checked = isChecked
                refresh()
                toggleListener?.onToggle(isChecked)
            }
        }
        // Every progress change, by drag or code, redraws the middle text.
        seekBar.onProgress = { refresh() }
        refresh()
    }

    private fun text(sizeSp: Float) = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(Color.DKGRAY)
        gravity = Gravity.CENTER
    }

    fun setSeekBarListener(listener: CircularGradientSeekBar.OnCircularSeekBarChangeListener?) {
        seekBar.listener = listener
    }

    /** The value the progress stands for, by the formatter; null without one. */
    fun getValue(): Number? = seekBarValueFormatter?.convertProgressToValue(progress, nMax)

    @Suppress("UNUSED_PARAMETER")
    fun setValue(value: Number, animate: Boolean) {
        // Without a formatter the value is ignored; animate has no effect.
        seekBarValueFormatter?.let { progress = it.convertValueToProgress(value, nMax) }
    }

    fun isChecked() = checked

    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun setChecked(checked: Boolean, animate: Boolean = false) {
        this.checked = checked
        // The flag is raised around the assignment because the toggle's change listener runs
        // inside it.
        settingToggle = true
        toggle.isChecked = checked
        settingToggle = false
        refresh()
    }

    @Suppress("UNUSED_PARAMETER")
    fun setEnabled(enabled: Boolean, animate: Boolean) {
        // This is the frame's own flag; the ring's enabled state is derived from it in refresh.
        isEnabled = enabled
        toggle.isEnabled = enabled
        refresh()
    }

    @JvmOverloads
    @Suppress("UNUSED_PARAMETER")
    fun setPointerEnabled(enabled: Boolean, animate: Boolean = false) {
        seekBar.pointerEnabled = enabled
    }

    fun setShowToggle(show: Boolean) {
        toggle.visibility = if (show) VISIBLE else GONE
    }

    fun setSupertitle(text: String?) {
        supertitleView.text = text
    }

    fun setSubtitle(text: String?) {
        subtitleView.text = text
    }

    /** Gradients of the filled part of the ring and of the ring behind it, each from its start to its end. */
    fun updateGradientColorSeekBar(progressColors: IntArray, circleColors: IntArray) {
        seekBar.progressColors = progressColors
        seekBar.circleColors = circleColors
    }

    fun updateGradientColorProgress(progressColors: IntArray) {
        seekBar.progressColors = progressColors
    }

    /**
     * Overridable, so a subclass can supply other text.
     */
    protected open fun displayString(): CharSequence? = seekBarValueFormatter?.convertProgressToDisplayString(this, progress, nMax)

    /** Shows the state: the text for the progress, and a dimmed ring that takes no touch while off or disabled. */
    protected fun refresh() {
        // The ring takes no touch while off or disabled, as CircularGradientSeekBar ignores touch
        // when disabled.
        seekBar.isEnabled = isEnabled && checked
        // Only being off dims the ring; a disabled but checked ring keeps full alpha.
        seekBar.alpha = if (checked) 1f else 0.3f
        // Only the middle text follows the progress; supertitle and subtitle are set directly.
        titleView.text = displayString()
    }
}
