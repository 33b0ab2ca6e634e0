/*
 * Holds int ids for card view dimension values as named static constants.
 */
package app.cardview;

/**
 * Dimension values for the CardView 
 */
final public class CardViewDimens {
  public static final int cardview_compat_inset_shadow = 2131165271;

  public static final int cardview_default_elevation = 2131165272;

  public static final int cardview_default_radius = 2131165273;
  
 }
