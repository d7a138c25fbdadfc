/*
 * Gives the purifier's auto mode its title, description and icon resources, and loads that icon as
 * a drawable for a given context.
 */
package nl.daldevio.android.climate.control.purifier.mode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import nl.daldevio.android.climate.R;
import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;

public class PurifierAutoModeHelper extends DefaultModeHelper
{
  public int getModeTitleResource()
  {
    return R.string.auto;
  }

  public int getModeDescriptionResource()
  {
    return R.string.purifier_mode_auto_description;
  }

  public int getModeIconResource()
  {
    return R.drawable.ic_auto;
  }

  public Drawable getModeIconResource(Context context)
  {
    return context.getResources().getDrawable(getModeIconResource());
  }

}
