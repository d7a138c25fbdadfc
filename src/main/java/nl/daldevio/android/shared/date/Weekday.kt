/*
 * Models weekdays numbered from Sunday 0 to Saturday 6. Each day is paired with its Calendar
 * constant for localized names, and the file also offers lookup by number and fixed day lists.
 */
package nl.daldevio.android.shared.date

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

enum class Weekday(val value: Int, private val calendarValue: Int) {
    Monday(1, Calendar.MONDAY),
    Tuesday(2, Calendar.TUESDAY),
    Wednesday(3, Calendar.WEDNESDAY),
    Thursday(4, Calendar.THURSDAY),
    Friday(5, Calendar.FRIDAY),
    Saturday(6, Calendar.SATURDAY),
    Sunday(0, Calendar.SUNDAY);

    fun shortString(locale : Locale = Locale.getDefault()): String {
        val instance = DateFormatSymbols.getInstance(locale)
        // shortWeekdays is indexed by Calendar constants, so Monday reads index 2 and index 0 is
        // unused.
        return instance.shortWeekdays[calendarValue]
    }

    fun veryShortString(locale : Locale = Locale.getDefault()): String {
        // In English, "Mon" gives "M".
        return shortString(locale).substring(0, 1).uppercase(locale)
    }

    companion object {
        @JvmStatic
        fun fromValue(value: Int): Weekday {
            // Numbers outside 0..6, such as 7, throw IllegalStateException.
            return checkNotNull(values().firstOrNull { it.value == value })
                    { "Unknown weekday: $value" }
        }

        val all: List<Weekday> = values().asList()

        val weekdays: List<Weekday> = listOf(Monday, Tuesday, Wednesday, Thursday, Friday)

        val weekends: List<Weekday> = listOf(Saturday, Sunday)

        val none: List<Weekday> = listOf()
    }
}
