package material;

import de.bravonor.baumobil.R;

/**
 * Theme attributes read when a view wraps its context in a theme overlay.
 */
public final class AttrIds {
    /** app:theme, the theme given on a view. */
    public static final int theme = R.attr.theme;
    /** app:materialThemeOverlay, the overlay a Material view applies on top of its context's theme. */
    public static final int materialThemeOverlay = R.attr.materialThemeOverlay;

    /**
     * Holds constants only and is never instantiated.
     */
    private AttrIds() {
    }
}
