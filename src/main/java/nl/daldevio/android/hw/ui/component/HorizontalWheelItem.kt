package nl.daldevio.android.hw.ui.component

import android.graphics.drawable.Drawable

/** One item of a [HorizontalWheel]: a title, an optional subtitle under it and an optional icon above it. */
class HorizontalWheelItem(val title: String, val subtitle: String?, val icon: Drawable?)
