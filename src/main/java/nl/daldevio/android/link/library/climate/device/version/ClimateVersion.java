package nl.daldevio.android.link.library.climate.device.version;

/**
 * A device's firmware version as its API gives it.
 */
public class ClimateVersion {

    /**
     * Kept as the text the device sends, and null until read.
     */
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
