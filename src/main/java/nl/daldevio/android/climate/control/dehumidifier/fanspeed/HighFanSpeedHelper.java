/*
 * Gives DehumidifierFanSpeed.High the speed_high title and the ic_fan_medium icon. FanSpeedHelpers
 * hands it out for that speed.
 */
package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class HighFanSpeedHelper  extends DefaultFanSpeedHelper {
    @Override
    public Drawable getFanSpeedIconResource(Context context) {
        // Skips the default's zero check, since the id here is never 0.
        return context.getResources().getDrawable(getFanSpeedIconResource());
    }

    @Override
    public int getFanSpeedIconResource() {
        return R.drawable.ic_fan_medium;
    }

    @Override
    public int getFanSpeedTitleResource() {
        return R.string.speed_high;
    }
}
