/*
 * Gives a heater power level its icon, as a drawable or a resource ID, and its title string
 * resource.
 */
package nl.daldevio.android.climate.control.heater.power;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface PowerHelper {
    Drawable getPowerIconResource(Context context);

    int getPowerIconResource();

    int getPowerTitleResource();
}
