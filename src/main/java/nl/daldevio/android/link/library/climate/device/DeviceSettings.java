package nl.daldevio.android.link.library.climate.device;

/**
 * A device's settings as its API gives them: the timezone ID (such as "Europe/Amsterdam").
 */
public class DeviceSettings {

    /**
     * Null until read from the device or set by setTimezoneSettings.
     */
    private String timezone;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
