/*
 * Supplies the High fan speed's icon and title resource ids to AircoFanSpeedHelpers, through which
 * FanSpeedSelectFragment reads them. The Context overload loads the drawable for the same icon id
 * from the context's resources, so both icon methods stay in step.
 */
package nl.daldevio.android.climate.control.airconditioner.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.dehumidifier.fanspeed.DefaultFanSpeedHelper;

public class HighAircoFanSpeedHelper extends DefaultFanSpeedHelper {

    /**
     * Returns icon for fanSpeed
     */
    public int getFanSpeedIconResource() {
        return R.drawable.ic_fan_high;
    }

    /**
     * Returns title for fanSpeed
     */
    public int getFanSpeedTitleResource() {
        return R.string.speed_high;
    }

    @Override
    public Drawable getFanSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getFanSpeedIconResource());
    }

}
