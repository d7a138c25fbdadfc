package nl.daldevio.android.climate.control.fan.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * {@link ClimateDevice} {@link FanMode} helpers contain convenience methods
 * used to translate enum string and/or icon resources pointing to a specific mode.
 */
public interface ModeHelper {
    /**
     * Returns the fan mode string title resource. Should be translated.
     *
     * @return The string resource pointing to the title.
     */
    int getModeTitleResource();

    /**
     * Returns the fan mode string description resource. Should be translated.
     *
     * @return The string resource pointing to the description.
     */
    int getModeDescriptionResource();

    /**
     * Returns the fan mode drawable icon resource.
     *
     * @return The drawable icon resource.
     */
    int getModeIconResource();

    /**
     * Returns the drawable icon resource in combination with the context resources.
     * Use this method to get the raw drawable.
     *
     * @param context The context used to load the drawable.
     * @return The drawable.
     */
    Drawable getModeIconResource(Context context);
}
