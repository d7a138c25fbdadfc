/*
 * Serializable holder that pairs an untyped row key with a list of climate devices, so it can be
 * carried in a Bundle or Intent. Both fields are mutable and may be null. Equality and hashing are
 * built from both fields.
 */
package nl.daldevio.android.climate.settings.schedule.task.base;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public class DeviceRowModel implements Serializable {
    private Object type;
    private List<ClimateDevice> devices;

    public DeviceRowModel() {
    }

    public DeviceRowModel(Object type, List<ClimateDevice> devices) {
        this.type = type;
        this.devices = devices;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public List<ClimateDevice> getDevices() {
        return devices;
    }

    public void setDevices(List<ClimateDevice> devices) {
        this.devices = devices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        DeviceRowModel that = (DeviceRowModel) o;
        // type matches only when both sides hold the very same object, while devices uses List
        // equality, so two separately built lists with equal devices in the same order compare
        // equal.
        return (type == that.type) && Objects.equals(devices, that.devices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, devices);
    }

    @Override
    public String toString() {
        return "DeviceRowModel{" +
                "type=" + type +
                ", devices=" + devices +
                '}';
    }
}
