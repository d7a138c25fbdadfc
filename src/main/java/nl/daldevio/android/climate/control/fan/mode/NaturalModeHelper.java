/*
 * Gives the Natural fan mode its resources, namely the mode_natural title, the
 * mode_natural_description text and the ic_natural icon, overriding DefaultModeHelper; ModeHelpers
 * returns it for FanMode.Natural.
 */
package nl.daldevio.android.climate.control.fan.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class NaturalModeHelper extends DefaultModeHelper {

    public int getModeTitleResource() {
        return R.string.mode_natural;
    }

    public int getModeDescriptionResource() {
        return R.string.mode_natural_description;
    }

    public int getModeIconResource() {
        return R.drawable.ic_natural;
    }

    public Drawable getModeIconResource(Context context) {
        return context.getResources().getDrawable(getModeIconResource());
    }
}
