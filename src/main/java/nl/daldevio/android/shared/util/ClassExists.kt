package nl.daldevio.android.shared.util

/**
 * Whether a class of the given name can be loaded, e.g. to use an optional library only where it is present.
 */
fun classExists(className: String): Boolean = try {
    // forName also initializes a class it finds, running its static initializers.
    Class.forName(className)
    true
} catch (e: ClassNotFoundException) {
    // Only a missing class answers false; other errors from loading or initializing propagate.
    false
}
