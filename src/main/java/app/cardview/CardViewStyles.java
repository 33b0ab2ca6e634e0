/*
 * Holds int ids for card view styles as named static constants.
 */
package app.cardview;

/**
 * Styles for the CardView
 */
public final class CardViewStyles {
  public static final int Base_CardView = 2131886094;

  public static final int CardView = 2131886395;

  public static final int CardView_Dark = 2131886396;
  public static final int CardView_Light = 2131886397;
}
