package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

enum class PurifierFilterThreshold {
    Good,
    Medium,
    Low,
    Replace;

    companion object {
        var indicatorRange = 0..100

        /**
         * Only 0 means Replace. Anything above 15, and any negative value, falls through to Good.
         */
        fun fromValue(filterLife: Int): PurifierFilterThreshold {
            return when (filterLife) {
                0 -> Replace //replace rfa filter
                in 1..5 -> Low //low rfa filter
                in 6..15 -> Medium // medium rfa filter
                else -> Good //good rfa filter
            }
        }
    }
}
