package nl.daldevio.android.shared.util

/**
 * Which parts of two versions a comparison takes into account.
 */
enum class CompareMethod {
    /**
     * Ordered from fewest parts compared to all; ordinal() follows this order.
     */
    MajorMinor,
    MajorMinorPatch,
    Full
}
