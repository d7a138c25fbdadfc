/*
 * Gives the High fan speed its resources, namely the speed_high title, the speed_high_description
 * text and the ic_fan_high icon, replacing DefaultSpeedHelper's zero ids; SpeedHelpers returns it
 * for FanSpeed.High.
 */
package nl.daldevio.android.climate.control.fan.speed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class HighSpeedHelper extends DefaultSpeedHelper {

    public int getSpeedTitleResource() {
        return R.string.speed_high;
    }

    public int getSpeedDescriptionResource() {
        return R.string.speed_high_description;
    }

    public int getSpeedIconResource() {
        return R.drawable.ic_fan_high;
    }

    public Drawable getSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getSpeedIconResource());
    }
}
