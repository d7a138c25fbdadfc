package nl.daldevio.android.link.library.climate.schedule.model;

/**
 * What starts a schedule event: a time of day, or sunrise or sunset with an offset.
 */
public enum EventEnum {
    /**
     * The lower-case names are the JSON values. unknown is ScheduleTaskEvent's default.
     */
    time, sunrise, sunset, unknown;

    public String getTypeString() {
        return name();
    }
}
