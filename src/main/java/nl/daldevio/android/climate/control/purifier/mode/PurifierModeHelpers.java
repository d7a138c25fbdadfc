/*
 * Maps each purifier mode to the helper that supplies its title, description and icon resources,
 * built once when the class loads. Lookups for any mode without an entry get a shared
 * DefaultModeHelper instead, so callers never receive null.
 */
package nl.daldevio.android.climate.control.purifier.mode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.daldevio.android.climate.control.fan.mode.DefaultModeHelper;
import nl.daldevio.android.climate.control.fan.mode.ModeHelper;
import nl.daldevio.android.link.library.climate.device.enums.PurifierMode;

public class PurifierModeHelpers
{
  private static final Map<PurifierMode, ModeHelper> map;
  /**
   * Shared fallback returned for every mode that has no entry in the map.
   */
  protected static DefaultModeHelper defaultValue             = new DefaultModeHelper();

  static
  {
    Map<PurifierMode, ModeHelper> modeMap = new HashMap<>();
    modeMap.put(PurifierMode.Manual, new PurifierManualModeHelper());
    modeMap.put(PurifierMode.Auto, new PurifierAutoModeHelper());
    modeMap.put(PurifierMode.Sleep, new PurifierSleepModeHelper());

    // Do not allow changes
    map = Collections.unmodifiableMap(modeMap);
  }

  public static ModeHelper get(final PurifierMode purifierMode)
  {
    // A null mode also falls through to the default, because the backing HashMap never holds a
    // null key.
    return  map.containsKey(purifierMode) ? map.get(purifierMode) : defaultValue;
  }
}
