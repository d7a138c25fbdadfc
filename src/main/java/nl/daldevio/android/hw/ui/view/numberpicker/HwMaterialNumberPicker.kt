package nl.daldevio.android.hw.ui.view.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker

/** The app's number picker: the platform's scrolling NumberPicker (material style), used as it is. */
class HwMaterialNumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs)
