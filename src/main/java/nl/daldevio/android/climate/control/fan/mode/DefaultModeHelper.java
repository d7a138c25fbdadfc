/*
 * Gives the fallback fan mode resources, R.string.unknown for title and description and the
 * ic_preset_none icon; ModeHelpers returns it for unmapped modes, and the three mode helpers
 * extend it.
 */
package nl.daldevio.android.climate.control.fan.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;

public class DefaultModeHelper implements ModeHelper {

    public int getModeTitleResource() {
        return R.string.unknown;
    }

    public int getModeDescriptionResource() {
        return R.string.unknown;
    }

    public int getModeIconResource() {
        return R.drawable.ic_preset_none;
    }

    public Drawable getModeIconResource(Context context) {
        return context.getResources().getDrawable(getModeIconResource());
    }
}
