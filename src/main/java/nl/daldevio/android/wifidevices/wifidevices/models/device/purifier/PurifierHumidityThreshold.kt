/*
 * Sorts a humidity reading into five bands from LowerRed to UpperRed, and supplies the
 * indicatorRange and unit to show alongside it.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

enum class PurifierHumidityThreshold {
    LowerRed,
    LowerYellow,
    Green,
    UpperYellow,
    UpperRed;

    companion object {
        var indicatorRange = 25..70
        var unit = "%"

        /**
         * Truncates toward zero, so 29.9 becomes 29 and lands in LowerYellow, not Green.
         */
        fun fromValue(humidity: Double): PurifierHumidityThreshold {
            return PurifierHumidityThreshold.fromValue(humidity.toInt())
        }

        fun fromValue(humidity: Int): PurifierHumidityThreshold {
            return when (humidity) {
                in 0..24 -> LowerRed
                in 25..29 -> LowerYellow
                in 30..59 -> Green
                in 60..69 -> UpperYellow
                else -> UpperRed
            }
        }
    }
}
