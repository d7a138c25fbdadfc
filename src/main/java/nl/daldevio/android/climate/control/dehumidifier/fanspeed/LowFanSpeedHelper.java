/*
 * Gives DehumidifierFanSpeed.Low the speed_low title and the ic_fan_low icon. FanSpeedHelpers
 * hands it out for that speed.
 */
package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class LowFanSpeedHelper  extends DefaultFanSpeedHelper {
    @Override
    public Drawable getFanSpeedIconResource(Context context) {
        // Skips the default's zero check, since the id here is never 0.
        return context.getResources().getDrawable(getFanSpeedIconResource());
    }

    @Override
    public int getFanSpeedIconResource() {
        return R.drawable.ic_fan_low;
    }

    @Override
    public int getFanSpeedTitleResource() {
        return R.string.speed_low;
    }
}
