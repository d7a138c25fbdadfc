/*
 * Gives the Normal fan mode its resources, namely the mode_normal title, the
 * mode_normal_description text and the ic_normal icon, overriding DefaultModeHelper; ModeHelpers
 * returns it for FanMode.Normal.
 */
package nl.daldevio.android.climate.control.fan.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class NormalModeHelper extends DefaultModeHelper {

    public int getModeTitleResource() {
        return R.string.mode_normal;
    }

    public int getModeDescriptionResource() {
        return R.string.mode_normal_description;
    }

    public int getModeIconResource() {
        return R.drawable.ic_normal;
    }

    public Drawable getModeIconResource(Context context) {
        return context.getResources().getDrawable(getModeIconResource());
    }
}
