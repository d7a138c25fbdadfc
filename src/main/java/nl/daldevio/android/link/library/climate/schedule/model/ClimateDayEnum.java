/*
 * The seven weekdays a schedule task's days list can hold, Monday first.
 */
package nl.daldevio.android.link.library.climate.schedule.model;

public enum ClimateDayEnum {
    Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday
}
