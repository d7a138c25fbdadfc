/*
 * Holds one scanned network. Sorting puts the strongest signal first, and networks of equal
 * strength order by SSID.
 */
package nl.daldevio.android.wifidevices.setup.models

data class WiFiScanResult(
    val ssid: String,
    val strength: Int,
    val secured: Boolean = true
): Comparable<WiFiScanResult> {
    override fun compareTo(other: WiFiScanResult): Int {
        return compareValuesBy(this, other, { -it.strength}, { it.ssid})
    }
}
