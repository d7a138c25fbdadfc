/*
 * Lists the night-light settings, each bound by @JsonProperty to the lowercase JSON string Jackson
 * reads and writes.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.device.purifier

import com.fasterxml.jackson.annotation.JsonProperty

enum class PurifierNightLight {
    @JsonProperty("off") Off,
    @JsonProperty("half_orange") HalfOrange,
    @JsonProperty("full_orange") FullOrange,
    @JsonProperty("half_white") HalfWhite,
    @JsonProperty("full_white") FullWhite
}
