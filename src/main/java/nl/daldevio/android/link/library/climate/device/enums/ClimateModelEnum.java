package nl.daldevio.android.link.library.climate.device.enums;

/**
 * Models within a device type; a device's model string contains the value of its model.
 */
public enum ClimateModelEnum {
    /**
     * The values mix lower-case names and upper-case codes, and String.contains is case-sensitive.
     */
    TristarAirco("tristar-airco"),
    PrincessAirco("princess-airco"),
    HeaterModel("heater"),
    SmallPurifier("HWC-6090"),
    LargePurifier("HWC-6089");

    private final String value;

    ClimateModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
