package nl.daldevio.android.climate.control.fan.speed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Fallback helper for any speed without its own entry; all resource ids are 0, meaning no
 * resource.
 */
public class DefaultSpeedHelper implements SpeedHelper {

    public int getSpeedTitleResource() {
        return 0;
    }

    public int getSpeedDescriptionResource() {
        return 0;
    }

    public int getSpeedIconResource() {
        return 0;
    }

    /**
     * With the default id of 0 this asks for a drawable that does not exist, so only call it on
     * mapped speeds.
     */
    public Drawable getSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getSpeedIconResource());
    }
}
