/*
 * Supplies the high-power icon and the high speed title for a heater mode, replacing the default
 * helper's zero IDs.
 */
package nl.daldevio.android.climate.control.heater.power;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class HighPowerHelper extends DefaultPowerHelper {
    @Override
    public Drawable getPowerIconResource(Context context) {
        // Loads the drawable directly, skipping the parent's zero check, because this class's ID
        // is a fixed drawable resource.
        return context.getResources().getDrawable(getPowerIconResource());
    }

    @Override
    public int getPowerIconResource() {
        return R.drawable.ic_heater_power_high;
    }

    @Override
    public int getPowerTitleResource() {
        return R.string.speed_high;
    }
}
