package nl.daldevio.android.hw.ui.view.buttonbar.button

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * One button of a ButtonBar: an icon (drawable or resource), a title (the state, e.g. "Off") and a
 * subtitle (what it controls, e.g. "Swing"), each given as text or resource. A checked button shows
 * as active; a disabled one is dimmed and takes no click.
 */
class ButtonEntry(
    val id: Int?,
    var drawable: Drawable?,
    @DrawableRes var drawableResource: Int?,
    @StringRes var titleResource: Int?,
    var title: String?,
    @StringRes var subtitleResource: Int?,
    var subtitle: String?,
    var isChecked: Boolean
) {
    var isEnabled = true

    /**
     * The drawable is cleared because ButtonBar shows it in preference to the resource; kept, it
     * would hide the new one.
     */
    fun setDrawableResource(@DrawableRes resource: Int) {
        drawableResource = resource
        drawable = null
    }

    /**
     * The title is cleared because ButtonBar shows it in preference to the resource.
     */
    fun setTitleResource(@StringRes resource: Int) {
        titleResource = resource
        title = null
    }
}
