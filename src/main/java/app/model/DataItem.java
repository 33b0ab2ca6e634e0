/*
 * Mutable holder whose public fields default to zero or null; the constructor sets only kind.
 */
package app.model;

/**
 * Hold data items
 *
 */
public class DataItem
{
  public int kind = 0;
  public String name = null;
  public int size = 0;
  public String description = null;
  public int order = 0;
  public String title = null;
  public String subtitle = null;

  public DataItem(
      final int kind
    )
    {
      super();
      this.kind = kind;
    }
}
