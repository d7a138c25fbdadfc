/*
 * Sorts a particulate reading into four colour bands, where 0 to 90 is Green and anything above
 * 260 is Red.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

enum class PurifierPMThreshold {
    Green,
    Yellow,
    Orange,
    Red;

    companion object {
        /**
         * Starts at the Green limit and ends at the Orange limit.
         */
        var indicatorRange = 90..260
        var unit = "\u00b5g/m\u00b3"

        fun fromValue(pmValue: Int): PurifierPMThreshold {
            return when (pmValue) {
                in 0..90 -> Green
                in 91..175 -> Yellow
                in 176..260 -> Orange
                else -> Red
            }
        }
    }
}
