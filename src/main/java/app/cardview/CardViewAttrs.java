/*
 * Holds int ids for card view attributes as static final constants, so code can use these names
 * instead of the raw numbers.
 */
package app.cardview;

/**
 * Attribute ids for the CardView
 */
public final class CardViewAttrs {
  public static final int cardBackgroundColor = 2130968705;
  public static final int cardCornerRadius = 2130968706;
  public static final int cardElevation = 2130968707;
  public static final int cardMaxElevation = 2130968709;
  public static final int cardPreventCornerOverlap = 2130968710;
  public static final int cardUseCompatPadding = 2130968711;
  public static final int cardViewStyle = 2130968712;
  /**
   * Constant int fields are inlined into the classes that read them at compile time, so changing a
   * value here means recompiling every class that uses it.
   */
  public static final int contentPadding = 2130968824;
  public static final int contentPaddingBottom = 2130968825;
  public static final int contentPaddingLeft = 2130968827;
  public static final int contentPaddingRight = 2130968828;
  public static final int contentPaddingTop = 2130968830;
}
