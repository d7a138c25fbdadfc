/*
 * Keeps one TextView child per entry, in list order. setButtons swaps the list and binds every
 * position; notifyItemChanged first grows or trims the children to the list's size, then binds
 * only the position it is given.
 */
package nl.daldevio.android.hw.ui.view.buttonbar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import nl.daldevio.android.hw.ui.view.buttonbar.button.ButtonEntry

/**
 * A row of buttons, one per [ButtonEntry] of the list it holds; a click on an enabled button is reported
 * to the [ButtonClickListener] with its entry. The list stays the caller's: entries added to it later
 * get their button at the next [notifyItemChanged], which shows an entry's changed state.
 */
class ButtonBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ButtonClickListener {
        fun onButtonClick(buttonEntry: ButtonEntry)
    }

    private var buttons: List<ButtonEntry> = emptyList()

    var buttonListener: ButtonClickListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setButtons(buttons: ArrayList<ButtonEntry>) {
        this.buttons = buttons
        removeAllViews()
        // The first call already adds every view, so for three entries it creates three TextViews
        // and binds index 0, and the next two calls only bind.
        buttons.indices.forEach(::notifyItemChanged)
    }

    fun getButtonForId(id: Int): ButtonEntry? = buttons.firstOrNull { it.id == id }

    fun notifyItemChanged(position: Int) {
        while (childCount < buttons.size) {
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setPadding(8, 16, 8, 16)
                // The entry is looked up by the view's index at click time, so after the list
                // changes a view reports the entry now at its position. getOrNull drops a click if
                // the list shrank before the views were trimmed.
                setOnClickListener { buttons.getOrNull(indexOfChild(it))?.let { entry -> buttonListener?.onButtonClick(entry) } }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        while (childCount > buttons.size) removeViewAt(childCount - 1)
        // A position outside the list still brings the child count in step before returning.
        val entry = buttons.getOrNull(position) ?: return
        val view = getChildAt(position) as TextView
        // A set drawable wins over the resource, and a resource of 0 counts as no icon.
        val icon = entry.drawable ?: entry.drawableResource?.let { if (it != 0) context.getDrawable(it) else null }
        view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null)
        val title = entry.title ?: entry.titleResource?.let { if (it != 0) context.getString(it) else null }
        val subtitle = entry.subtitle ?: entry.subtitleResource?.let { if (it != 0) context.getString(it) else null }
        // An empty subtitle is dropped: "Off" with "" shows one line, "Off" with "Swing" two.
        view.text = listOfNotNull(title, subtitle?.takeIf { it.isNotEmpty() }).joinToString("\n")
        view.setTextColor(if (entry.isChecked) Color.WHITE else Color.DKGRAY)
        view.background = ColorDrawable(if (entry.isChecked) CHECKED else UNCHECKED)
        view.isEnabled = entry.isEnabled
        view.alpha = if (entry.isEnabled) 1f else 0.4f
    }

    companion object {
        private const val CHECKED = 0xFF1E88E5.toInt()
        private const val UNCHECKED = 0xFFE0E0E0.toInt()
    }
}
