/*
 * Gives the Low fan speed its resources, namely the speed_low title, the speed_low_description
 * text and the ic_fan_low icon, replacing DefaultSpeedHelper's zero ids; SpeedHelpers returns it
 * for FanSpeed.Low.
 */
package nl.daldevio.android.climate.control.fan.speed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class LowSpeedHelper extends DefaultSpeedHelper {

    public int getSpeedTitleResource() {
        return R.string.speed_low;
    }

    public int getSpeedDescriptionResource() {
        return R.string.speed_low_description;
    }

    public int getSpeedIconResource() {
        return R.drawable.ic_fan_low;
    }

    public Drawable getSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getSpeedIconResource());
    }
}
