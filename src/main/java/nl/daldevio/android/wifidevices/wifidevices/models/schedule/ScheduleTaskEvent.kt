/*
 * Describes a schedule trigger: a clock time for Time events, or an offset for other event types.
 * It serializes the type as "event", omits null fields, compares by value, and defaults to a Time
 * event at "12:00".
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

@JsonInclude(JsonInclude.Include.NON_NULL)
class ScheduleTaskEvent(@field:JsonProperty("event") var type: ScheduleTaskEventType = ScheduleTaskEventType.Time, var time: String? = "12:00", var offset: Int? = null)
    : Serializable {

    @get:JsonIgnore
    val cleanEvent: ScheduleTaskEvent
        get() = when (type) {
            // cleanEvent returns a new event that keeps only the field its type uses. For example,
            // a Time event at "08:00" with offset 30 yields offset null.
            ScheduleTaskEventType.Time -> ScheduleTaskEvent(type, time, null)

            else -> ScheduleTaskEvent(type, null, offset)
        }


    override fun toString() = "ScheduleTaskEvent(type=$type, time=$time, offset=$offset)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScheduleTaskEvent) return false

        if (type != other.type) return false
        if (time != other.time) return false
        if (offset != other.offset) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + (time?.hashCode() ?: 0)
        // A null offset hashes the same as 0, but equals still tells the two apart.
        result = 31 * result + (offset ?: 0)
        return result
    }

}
