/*
 * Supplies the Fan mode's icon, title and description resource ids to AircoModeHelpers, whose
 * lookup AircoModeSelectFragment uses for its title and icon. The title reuses the fan device-name
 * string, and the Context overload loads the drawable for the same icon id.
 */
package nl.daldevio.android.climate.control.airconditioner.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;

public class AircoFanModeHelper extends DefaultModeHelper {

    /**
     * Returns mode icon for mode
     */
    public int getModeIconResource() {
        return R.drawable.ic_normal;
    }

    /**
     * Returns mode title for mode
     */
    public int getModeTitleResource() {
        return R.string.device_name_fan;
    }

    /**
     * Returns mode description for mode
     */
    public int getModeDescriptionResource() {
        return R.string.airco_mode_fan_description;
    }

    public Drawable getModeIconResource(Context context) {
        return context.getResources().getDrawable(getModeIconResource());
    }
}
