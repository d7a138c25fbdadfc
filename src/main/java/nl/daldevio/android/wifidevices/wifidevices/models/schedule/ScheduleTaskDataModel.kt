/*
 * Transfer object for schedule tasks. Jackson leaves out null fields, but state is always written,
 * even when it is null. Days are serialized under "days" as integer values.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import nl.daldevio.android.shared.date.Weekday

/**
 * This model will be used as transfer object.
 *
 * The [ScheduleTask] should be used by clients.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ScheduleTaskDataModel(
        var id: String? = null,
        var name: String? = null,
        var on: ScheduleTaskEvent? = null,
        var off: ScheduleTaskEvent? = null,
        @JsonProperty("days") var dayValues: List<Int>? = null,
        @JsonProperty("state")
        @JsonInclude(JsonInclude.Include.ALWAYS)
        var jsonState: JsonNode? = null
) {
    /**
     * Derived view that JsonIgnore keeps out of JSON. Reads map each stored int through
     * Weekday.fromValue, writes map back through value, and null passes through as null.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var days: List<Weekday>?
        get() {
            return dayValues?.map { Weekday.fromValue(it) }
        }
        set(value) {
            dayValues = value?.map { weekday -> weekday.value }
        }
}
