/*
 * Sorts a temperature into one of three colour bands, keeping the unit and indicator range as
 * shared mutable companion values.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

enum class PurifierTemperatureThreshold {
    Blue,
    Green,
    Orange;

    /* Companion */

    companion object {

        /* Static */

        var indicatorRange = 18..25
        var unit: String = "°C"

        /* Public */

        fun fromValue(temperature: Double): PurifierTemperatureThreshold {
            // toInt truncates toward zero, so 17.9 becomes 17 (Blue) and 24.9 becomes 24 (Green).
            return fromValue(temperature.toInt())
        }

        fun fromValue(temperature: Int): PurifierTemperatureThreshold {
            return if (temperature >= 0 && temperature < 18)
                Blue
            else if(temperature < 18 || temperature >= 25)
                Orange
            else
                Green
        }
    }
}
