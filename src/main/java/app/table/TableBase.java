package app.table;

import java.nio.ByteBuffer;

public class TableBase {
	protected ByteBuffer buffer;

	// Position of the table in the buffer
	protected int offset;
	DefaultVTable config = DefaultVTable.getInstance();

	// Cached vtable position and length
	private int vtableLength;
	private int vtableStart;

	/**
	 * Return the position, where an referenced element is stored.
	 * 
	 * @param objectPos
	 *            is the position of the variable.
	 * @return location of the variable
	 */
	protected int getIndirect(int objectPos) {
		// The stored int is relative to its own position: position 40 holding 8 gives 48.
		return objectPos + buffer.getInt(objectPos);
	}

	/**
	 * Returns the field offset stored in the vtable, or 0 if the field is absent.
	 * 
	 * @param vtableOffset
	 *            is the offset of the entry within the vtable.
	 * @return the offset of the field relative to the table, or 0.
	 */
	protected int getFieldOffset(int vtableOffset) {
		/* End of the table + offset */
		return vtableOffset < vtableLength ? buffer
				.getShort(vtableStart + vtableOffset) : 0;
	}

	/**
	 * Globally init a table object by setting associated bytebuffer position
	 * and buffer.
	 * 
	 * @param offset
	 *            is the root location of the table entry
	 * @param bb
	 *            is associated bytebuffer for all of the storage
	 */
	protected void init(int offset, ByteBuffer bb) {
		buffer = bb;
		if (buffer != null) {
			this.offset = offset;
			// Calculate vtable once
			vtableStart = this.offset - buffer.getInt(this.offset);
			vtableLength = buffer.getShort(vtableStart);
		} else {
			// All zeros make every getFieldOffset call return 0, so every field reads as absent.
			this.offset = 0;
			vtableStart = 0;
			vtableLength = 0;
		}
	}

	/**
	 * Returns the start of a vector, where the elements are stored.
	 * 
	 * @param vectorOffset
	 *            is the offset in the current Table where the reference to this
	 *            vector is stored.
	 */
	protected int getVectorStart(int vectorOffset) {
		// Example: a field at 8 in a table at 100, with 16 stored at 108, puts the count at 124
		// and the first element at 128.
		return vectorOffset
				// Position where the vector offset is stored
				+ offset
				// Get the offset from the vectorsection to the vectordata
				+ buffer.getInt(vectorOffset + offset)
				// Return the start of the first element
				// sizeof(vectorelementcount) = 4
				+ 4;
	}

	/**
	 * Returns the int stored at the position referenced by the given field,
	 * such as the length of a vector.
	 * 
	 * @param vtableOffset
	 *            is the offset of the field within the table.
	 * @return the referenced int value.
	 */
	protected int getIndirectInt(int vtableOffset) {
		// Despite its name, the parameter is a field offset relative to the table, as returned by
		// getFieldOffset.
		int o = vtableOffset + offset;
		int directoryindex = o + buffer.getInt(o);

		return buffer.getInt(directoryindex);
	}
}
