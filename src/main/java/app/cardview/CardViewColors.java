/*
 * Holds int ids for card view colors as named constants for other code to reference.
 */
package app.cardview;

/**
 * Color definitions for CardView
 */
public final class CardViewColors {
  public static final int cardview_dark_background = 2131099694;
  public static final int cardview_light_background = 2131099695;
  public static final int cardview_shadow_end_color = 2131099696;
  public static final int cardview_shadow_start_color = 2131099697;
}
