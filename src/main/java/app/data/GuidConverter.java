package app.data;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * GUID columns are stored as 16-byte BLOBs: the UUID's most significant 8 bytes, then the least significant 8 bytes.
 */
public class GuidConverter {

    /** The 16 bytes stored for a GUID; null for null. */
    public static byte[] toBytes(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        // ByteBuffer writes big-endian, so byte 0 is the top byte of the most significant half,
        // and fromBytes reads it back in the same order.
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    /** The GUID read from a BLOB column; null when the column is empty or not 16 bytes. */
    public static UUID fromBytes(byte[] bytes) {
        // Other lengths give null rather than a BufferUnderflowException for short arrays or
        // ignored trailing bytes.
        if (bytes == null || bytes.length != 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long high = buffer.getLong();
        long low = buffer.getLong();
        return new UUID(high, low);
    }
}
