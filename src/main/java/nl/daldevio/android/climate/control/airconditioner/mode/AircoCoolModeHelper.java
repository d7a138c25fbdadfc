/*
 * Supplies the Cool mode's icon, title and description resource ids to AircoModeHelpers, whose
 * lookup AircoModeSelectFragment uses for its title and icon. The Context overload loads the
 * drawable for the same icon id through the context's resources, so the two icon methods agree.
 */
package nl.daldevio.android.climate.control.airconditioner.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;

public class AircoCoolModeHelper extends DefaultModeHelper {

    /**
     * Returns mode icon for mode
     */
    public int getModeIconResource() {
        return R.drawable.ic_winter;
    }

    /**
     * Returns mode title for mode
     */
    public int getModeTitleResource() {
        return R.string.cool;
    }

    /**
     * Returns mode description for mode
     */
    public int getModeDescriptionResource() {
        return R.string.airco_mode_cool_description;
    }

    @Override
    public Drawable getModeIconResource(Context context) {
        return context.getResources().getDrawable(getModeIconResource());
    }
}
