/*
 * Gives the Medium fan speed its resources, namely the speed_medium title, the
 * speed_medium_description text and the ic_fan_medium icon, replacing DefaultSpeedHelper's zero
 * ids; SpeedHelpers returns it for FanSpeed.Medium.
 */
package nl.daldevio.android.climate.control.fan.speed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class MediumSpeedHelper extends DefaultSpeedHelper {

    public int getSpeedTitleResource() {
        return R.string.speed_medium;
    }

    public int getSpeedDescriptionResource() {
        return R.string.speed_medium_description;
    }

    public int getSpeedIconResource() {
        return R.drawable.ic_fan_medium;
    }

    public Drawable getSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getSpeedIconResource());
    }
}
