/*
 * Turns a schedule event into display text from string resources, either a clock time or sunrise
 * or sunset with an optional minute offset; the clock time goes through localTimeString, which
 * follows the system 24-hour setting.
 */
package nl.daldevio.android.wifidevices.wifidevices.models.schedule

import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.abs

import nl.daldevio.android.shared.context.AppContext
import nl.daldevio.android.wifidevices.R

val ScheduleTaskEvent.description: String get() {
    return when (type) {
        ScheduleTaskEventType.Time -> AppContext.appContext.getString(R.string.at_10_00_task_time_description, localTimeString)
        else -> {
            // A missing offset counts as zero and reads as exactly at sunrise or sunset.
            val offset = this.offset ?: 0
            val sunNameResource = when (type) {
                ScheduleTaskEventType.Sunset -> R.string.sunset
                else -> R.string.sunrise
            }
            // The sign picks the wording and the count is passed unsigned, so offset -10 with
            // Sunset gives the before-text with "10" and the sunset name.
            val baseText = when {
                offset < 0 -> R.string.at_10_minutes_before_sunrise_task_sun_before_description
                offset > 0 -> R.string.at_10_minutes_after_sunrise_task_sun_after_description
                else -> R.string.at_sunrise_task_sun_description
            }
            if (offset == 0) AppContext.appContext.getString(baseText, AppContext.appContext.getString(sunNameResource))
            else AppContext.appContext.getString(baseText, abs(offset).toString(), AppContext.appContext.getString(sunNameResource))
        }
    }
}

val ScheduleTaskEvent.localTimeString: String? get() {
    return time?.let { t ->
        if (DateFormat.is24HourFormat(AppContext.appContext)) {
            t
        } else {
            // Stored times are 24-hour text; "14:30" becomes "2:30 PM" in an English locale, and
            // text not matching "HH:mm" makes parse throw.
            val timeFormat = SimpleDateFormat("HH:mm",  Locale.ROOT)
            timeFormat.parse(t)?.let { date ->
                SimpleDateFormat("h:mm a",  Locale.getDefault()).format(date)
            }
        }
    }
}
