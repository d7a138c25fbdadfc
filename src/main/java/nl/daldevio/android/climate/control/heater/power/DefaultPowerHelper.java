/*
 * Supplies no power icon or title; both resource IDs are 0, which makes this the fallback for
 * heater modes without their own helper.
 */
package nl.daldevio.android.climate.control.heater.power;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DefaultPowerHelper implements PowerHelper {
    @Override
    public Drawable getPowerIconResource(Context context) {
        int iconResource = getPowerIconResource();
        // A resource ID of 0 means there is no icon, so null is returned instead of loading a
        // drawable.
        return iconResource == 0 ? null : context.getResources().getDrawable(iconResource);
    }

    @Override
    public int getPowerIconResource() {
        return 0;
    }

    @Override
    public int getPowerTitleResource() {
        return 0;
    }
}
