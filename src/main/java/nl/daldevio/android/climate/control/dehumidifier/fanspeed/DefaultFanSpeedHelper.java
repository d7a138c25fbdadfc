package nl.daldevio.android.climate.control.dehumidifier.fanspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Fallback for unmapped speeds; both resource ids are 0, so the Context overload fails on lookup.
 */
public class DefaultFanSpeedHelper implements FanSpeedHelper {

    @Override
    public Drawable getFanSpeedIconResource(Context context) {
        return context.getResources().getDrawable(getFanSpeedIconResource());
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
