/*
 * Each getter builds a new two-colour array, start then end, so callers can't change each other's
 * copies; the orange-red and green pairs also come in reverse order.
 */
package nl.daldevio.android.climate.ui.gradient

/** Colour pairs (start, end) for the circular seek bars' gradients. */
object GradientColor {
    /**
     * Written as 0xAARRGGBB with full alpha; toInt() wraps these Long literals into the negative
     * Ints that Android colour ints use.
     */
    private const val ORANGE = 0xFFFB8C00.toInt()
    private const val RED = 0xFFE53935.toInt()
    private const val BLUE_LIGHT = 0xFF64B5F6.toInt()
    private const val BLUE_DARK = 0xFF1565C0.toInt()
    private const val NAVY = 0xFF0D1B4C.toInt()
    private const val GREEN_DARK = 0xFF2E7D32.toInt()
    private const val GREEN_LIGHT = 0xFF81C784.toInt()

    @JvmStatic fun getOrangeRedGradientColor() = intArrayOf(ORANGE, RED)
    @JvmStatic fun getRedOrangeGradientColor() = intArrayOf(RED, ORANGE)
    @JvmStatic fun getBlueLightDarkGradientColor() = intArrayOf(BLUE_LIGHT, BLUE_DARK)
    @JvmStatic fun getBlueDarkNavyGradientColor() = intArrayOf(BLUE_DARK, NAVY)
    @JvmStatic fun getGreenDarkLightGradientColor() = intArrayOf(GREEN_DARK, GREEN_LIGHT)
    @JvmStatic fun getGreenLightDarkGradientColor() = intArrayOf(GREEN_LIGHT, GREEN_DARK)
}
