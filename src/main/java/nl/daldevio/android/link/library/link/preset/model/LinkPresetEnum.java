package nl.daldevio.android.link.library.link.preset.model;

/**
 * The preset of the home response.
 */
public enum LinkPresetEnum {
    /**
     * The only entry, in lower case: valueOf needs "unknown" exactly.
     */
    unknown
}
