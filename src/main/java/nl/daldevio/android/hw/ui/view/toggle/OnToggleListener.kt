package nl.daldevio.android.hw.ui.view.toggle

/** Told when the user flips a toggle, with its new state. */
fun interface OnToggleListener {
    /**
     * A single abstract method, so a Kotlin lambda can serve as the listener.
     */
    fun onToggle(isChecked: Boolean)
}
