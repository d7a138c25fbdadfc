/*
 * Supplies the Laundry mode's title, description and ic_laundry icon. DehumidifierModeHelpers maps
 * DehumidifierMode.Laundry to it, and the mode rows and the dialog header read its resource ids.
 */
package nl.daldevio.android.climate.control.dehumidifier.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;

public class LaundryModeHelper extends DefaultModeHelper {

    @Override
    public Drawable getModeIconResource(Context context) {
        // Loads the drawable from the id the int overload returns, which keeps both overloads in
        // step.
        return context.getResources().getDrawable(getModeIconResource());
    }

    @Override
    public int getModeDescriptionResource() {
        return R.string.mode_laundry_description;
    }

    @Override
    public int getModeIconResource() {
        return R.drawable.ic_laundry;
    }

    @Override
    public int getModeTitleResource() {
        return R.string.mode_laundry;
    }
}
