package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Fallback for unmapped speeds; both resource ids are 0, so the Context overload returns no drawable.
 */
public class DefaultFanSpeedHelper implements FanSpeedHelper {

    @Override
    public Drawable getFanSpeedIconResource(Context context) {
        int resId = getFanSpeedIconResource();
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }

    @Override
    public int getFanSpeedIconResource() {
        return 0;
    }

    @Override
    public int getFanSpeedTitleResource() {
        return 0;
    }

}
