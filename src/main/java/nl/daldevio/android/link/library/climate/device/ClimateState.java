package nl.daldevio.android.link.library.climate.device;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * What every climate device state has: power (null while not known) and the off timer in minutes.
 */
public class ClimateState implements Serializable {

    @JsonProperty("powerOn")
    protected Boolean powerOn;
    protected Integer timer;

    public Boolean isPowerOn() {
        return powerOn;
    }

    public boolean deviceIsPowerOn() {
        // Null counts as off.
        return powerOn != null && powerOn;
    }

    /**
     * Takes a primitive, so power cannot be set back to unknown once it is set.
     */
    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public Integer getTimer() {
        return timer;
    }

    public void setTimer(Integer timer) {
        this.timer = timer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{powerOn=" + powerOn + ", timer=" + timer + "}";
    }
}
