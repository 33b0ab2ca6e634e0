package app.table;

import java.nio.ByteBuffer;

/**
 * One element of the vector held by a {@link RootTable}.
 */
public final class TableEntry extends TableBase {
  /**
   * Returns this, so pointing the entry at an element and using it fit in one expression.
   */
  public TableEntry initAt(int offset, ByteBuffer bb) { init(offset, bb); return this; }
}
