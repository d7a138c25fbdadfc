/*
 * Each task has two of these, on and off. The time sits in a String field that Jackson binds,
 * while code works through LocalTime accessors that parse or format on every call. The validity
 * checks pair each event kind with the field it needs.
 */
package nl.daldevio.android.link.library.climate.schedule.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalTime;

import java.io.Serializable;
import java.util.Objects;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

/**
 * When a schedule task switches: at a time ("HH:mm" on the wire), or at sunrise or sunset plus an offset in minutes.
 */
public class ScheduleTaskEvent implements Serializable {

    /**
     * Starts as unknown, so a fresh event fails both validity checks.
     */
    private EventEnum event = EventEnum.unknown;
    /**
     * Jackson reads and writes this string, since the LocalTime getter and setter are ignored.
     */
    @JsonProperty("time")
    private String time;
    private Integer offset;

    public static ScheduleTaskEvent deepClone(ScheduleTaskEvent event) {
        return ClimateDevice.deepClone(event);
    }

    public EventEnum getEvent() {
        return event;
    }

    public void setEvent(EventEnum event) {
        this.event = event;
    }

    @JsonIgnore
    public LocalTime getTime() {
        // Parses on each call, so "07:30" gives 07:30; a string it cannot read throws.
        return time == null ? null : LocalTime.parse(time);
    }

    @JsonIgnore
    public void setTime(LocalTime time) {
        // Drops seconds: 07:30:45 is stored as "07:30".
        this.time = time == null ? null : time.toString("HH:mm");
    }

    public boolean hasValidTime() {
        // A set time alone fails when the event is sunrise or sunset.
        return event == EventEnum.time && time != null;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public boolean hasValidOffset() {
        return (event == EventEnum.sunrise || event == EventEnum.sunset) && offset != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleTaskEvent)) return false;
        ScheduleTaskEvent that = (ScheduleTaskEvent) o;
        // Compares the stored strings, not parsed times.
        return event == that.event && Objects.equals(time, that.time) && Objects.equals(offset, that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(event, time, offset);
    }

    @Override
    public String toString() {
        return "ScheduleTaskEvent{event=" + event + ", time=" + time + ", offset=" + offset + "}";
    }
}
