package nl.daldevio.android.climate.util

import org.joda.time.LocalTime

/**
 * Format a given minute of day into a string representation in European format (Eg. 10:30 for 630, 24:00 for 1440).
 *
 * @param format What should the minute of day be formatted to as date.
 * @return (String), The time string equivalent of the minute of day, eg. 13:47, 02:34, 24:00, etc.
 */
@JvmOverloads
fun Int.toTimerString(format: String = "HH:mm"): String {
    // Built from midnight so plusMinutes turns the minute count into a clock time, e.g.
    // 630 gives 10:30.
    var dateTime = LocalTime.MIDNIGHT.plusMinutes(this)
    // 1440 wraps to the next midnight, and 0 is also midnight; both are shown as 24:00, never
    // 00:00.
    return if (dateTime.hourOfDay == 0 && dateTime.minuteOfHour == 0) "24:00" else dateTime.toString(format)
}
