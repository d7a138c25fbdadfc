/*
 * Sets a toolbar's title from a string resource id or from text, as static methods callable from
 * Java.
 */
package nl.daldevio.android.climate.ui

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

object ToolbarHelper {

    @JvmStatic
    fun setTitle(toolbar: Toolbar, @StringRes title: Int) {
        toolbar.setTitle(title)
    }

    @JvmStatic
    fun setTitle(toolbar: Toolbar, title: String?) {
        toolbar.title = title
    }
}
