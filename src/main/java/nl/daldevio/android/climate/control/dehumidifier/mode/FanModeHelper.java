/*
 * Supplies the Fan mode's resources: the device_name_fan string as its title,
 * mode_fan_description, and the ic_normal icon. DehumidifierModeHelpers maps DehumidifierMode.Fan
 * to it for the rows and the dialog header.
 */
package nl.daldevio.android.climate.control.dehumidifier.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;

public class FanModeHelper extends DefaultModeHelper {

    @Override
    public Drawable getModeIconResource(Context context) {
        // Loads the drawable from the id the int overload returns, which keeps both overloads in
        // step.
        return context.getResources().getDrawable(getModeIconResource());
    }

    @Override
    public int getModeDescriptionResource() {
        return R.string.mode_fan_description;
    }

    @Override
    public int getModeIconResource() {
        return R.drawable.ic_normal;
    }

    @Override
    public int getModeTitleResource() {
        return R.string.device_name_fan;
    }
}
