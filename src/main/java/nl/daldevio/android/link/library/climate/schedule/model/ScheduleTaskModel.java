/*
 * Carries the state type S so a task can hold the device's own state class. deepClone goes through
 * Java serialization, which ClimateState and ScheduleTaskEvent support. equals compares the two
 * objects as Jackson trees through LibObjectMapper, while hashCode hashes only id and name.
 */
package nl.daldevio.android.link.library.climate.schedule.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.base.LibObjectMapper;
import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.device.ClimateState;

/**
 * A schedule task of a device: on which days it switches the device on (to the given state) and off again.
 * The id is the device API's.
 */
public class ScheduleTaskModel<S extends ClimateState> implements Serializable {

    private String id;
    private String name;
    private ScheduleTaskEvent on;
    private ScheduleTaskEvent off;
    /**
     * Starts empty, not null; getDays returns this list itself, so changes made through it change
     * the task.
     */
    private List<ClimateDayEnum> days = new ArrayList<>();
    private S state;

    /**
     * Returns a raw type; the copy shares no objects with the task.
     */
    public static ScheduleTaskModel deepClone(ScheduleTaskModel task) {
        return ClimateDevice.deepClone(task);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ScheduleTaskEvent getOn() {
        return on;
    }

    public void setOn(ScheduleTaskEvent on) {
        this.on = on;
    }

    public ScheduleTaskEvent getOff() {
        return off;
    }

    public void setOff(ScheduleTaskEvent off) {
        this.off = off;
    }

    public List<ClimateDayEnum> getDays() {
        return days;
    }

    public void setDays(List<ClimateDayEnum> days) {
        this.days = days;
    }

    public S getState() {
        return state;
    }

    public void setState(S state) {
        this.state = state;
    }

    /**
     * Equal when every field, the state's included, has the same value.
     */
    @Override
    public boolean equals(Object o) {
        // Compares what the mapper writes for each side, so two tasks that differ only in days are
        // unequal, and an object that is not a task never matches.
        return o instanceof ScheduleTaskModel && LibObjectMapper.getInstance().valueToTree(this)
                .equals(LibObjectMapper.getInstance().valueToTree(o));
    }

    @Override
    public int hashCode() {
        // Equal tasks write the same id and name, so they hash alike; tasks with different days
        // may share a hash.
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "ScheduleTaskModel{id=" + id + ", name=" + name + ", on=" + on + ", off=" + off + ", days=" + days
                + ", state=" + state + "}";
    }
}
