/*
 * Supplies one fan speed's icon, either as a drawable or as a resource id, and its title string
 * resource.
 */
package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface FanSpeedHelper {
    Drawable getFanSpeedIconResource(Context context);

    int getFanSpeedIconResource();

    int getFanSpeedTitleResource();
}
