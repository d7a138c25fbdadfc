/*
 * Event kinds a schedule task can trigger on, with lowercase JSON names.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

import com.fasterxml.jackson.annotation.JsonProperty

enum class ScheduleTaskEventType {
    @JsonProperty("time") Time,
    @JsonProperty("sunrise") Sunrise,
    @JsonProperty("sunset") Sunset
}
