package nl.daldevio.android.climate.control.fan.speed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * {@link ClimateDevice} {@link FanSpeed} helpers contain convenience methods
 * used to translate enum string and/or icon resources pointing to a specific speed.
 */
public interface SpeedHelper {
    /**
     * Returns the fan speed string title resource. Should be translated.
     *
     * @return The string resource pointing to the title.
     */
    int getSpeedTitleResource();

    /**
     * Returns the fan speed string description resource. Should be translated.
     *
     * @return The string resource pointing to the description.
     */
    int getSpeedDescriptionResource();

    /**
     * Returns the fan speed drawable icon resource.
     *
     * @return The drawable icon resource.
     */
    int getSpeedIconResource();

    /**
     * Returns the drawable icon resource in combination with the context resources.
     * Use this method to get the raw drawable.
     *
     * @param context The context used to load the drawable.
     * @return The drawable.
     */
    Drawable getSpeedIconResource(Context context);
}
