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
     * With the default id of 0 there is no drawable, so none is returned.
     */
    public Drawable getSpeedIconResource(Context context) {
        int resId = getSpeedIconResource();
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }
}
