/*
 * Reads a root table from a little-endian buffer, where slot 4 holds an int value and slot 6
 * references a vector of entries read as TableEntry objects.
 */
package app.table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RootTable extends TableBase {
  public static RootTable getRootAs(ByteBuffer _bb) { return getRootAs(_bb, new RootTable()); }
  /**
   * Switches the caller's buffer to little-endian and treats the int at the current position as a
   * relative offset. For example, position 0 holding 12 places the table at 12.
   */
  public static RootTable getRootAs(ByteBuffer _bb, RootTable obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.initAt(_bb.getInt(_bb.position())+_bb.position(), _bb); }
  
  public RootTable initAt(int offset, ByteBuffer bb) { initTable(offset, bb); return this; }
  public void initTable(int offset, ByteBuffer bb) { init(offset, bb); }
  
  /**
   * Each element is a 4-byte relative offset, so element j sits at vectorStart + j*4. The method
   * returns null when the field is absent.
   */
  public TableEntry getVectorElement(TableEntry obj, int j) { int o = getFieldOffset(6); return o != 0 ? obj.initAt(getIndirect(getVectorStart(o)+j*4), this.buffer) : null; }
  
  /**
   * Returns 0 when the vector field is absent.
   */
  public int getLength() { int o = getFieldOffset(6); return o != 0 ? getIndirectInt(o) : 0; }
  
  public int getRootValue() { int o = getFieldOffset(4); return o != 0 ? this.buffer.getInt(o + offset) : 0; }
  
}
