/*
 * Pairs one climate device with the schedule tasks fetched for it, forming one row of the schedule
 * overview list. The overview fragment builds one per device that returned tasks and later
 * searches these rows to find the device that owns a tapped task. Equality and hashing combine
 * both fields, so two rows match only when the device and the task list are both equal.
 */
package nl.daldevio.android.climate.settings.schedule.overview.base;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;
import nl.daldevio.android.link.library.climate.schedule.model.ScheduleTaskModel;

public class ScheduleRowModel implements Serializable {

    private ClimateDevice device;
    private List<ScheduleTaskModel> scheduleTasks;

    public ScheduleRowModel() {
        super();
    }

    public ScheduleRowModel(ClimateDevice device, List<ScheduleTaskModel> scheduleTasks) {
        this.device = device;
        this.scheduleTasks = scheduleTasks;
    }

    public ClimateDevice getDevice() {
        return device;
    }

    public void setDevice(ClimateDevice device) {
        this.device = device;
    }

    public List<ScheduleTaskModel> getScheduleTasks() {
        return scheduleTasks;
    }

    public void setScheduleTasks(List<ScheduleTaskModel> scheduleTasks) {
        this.scheduleTasks = scheduleTasks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduleRowModel that = (ScheduleRowModel) o;
        // Objects.equals treats two nulls as equal, so two rows made with the no-argument
        // constructor compare equal and hash alike.
        return Objects.equals(device, that.device) && Objects.equals(scheduleTasks, that.scheduleTasks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, scheduleTasks);
    }

    @Override
    public String toString() {
        return "ScheduleRowModel{" +
                "device=" + device +
                ", scheduleTasks=" + scheduleTasks +
                '}';
    }
}
