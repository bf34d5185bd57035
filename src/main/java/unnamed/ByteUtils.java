/*
 * Reads and writes unsigned big- or little-endian integers of up to 8 bytes, and copies byte runs
 * forward or backward.
 */
package unnamed;

/**
 * Byte order helpers. reverse = true means little-endian (or a reversed copy), false big-endian.
 */
public final class ByteUtils {

    public static long readLong(byte[] src, int offset, int length, boolean reverse) {
        long value = 0;
        for (int k = 0; k < length; k++) {
            // The & 0xFF stops sign extension. For bytes 12 34, reverse false gives 0x1234 and
            // reverse true gives 0x3412. With a length over 8, the earliest bytes shift out.
            value = value << 8 | src[offset + (reverse ? length - 1 - k : k)] & 0xFF;
        }
        return value;
    }

    public static int readInt(byte[] src, int offset, int length, boolean reverse) {
        // Keeps only the low 32 bits of the long.
        return (int) readLong(src, offset, length, reverse);
    }

    public static void copy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length, boolean reverse) {
        for (int k = 0; k < length; k++) {
            dst[dstOffset + k] = src[srcOffset + (reverse ? length - 1 - k : k)];
        }
    }

    public static void writeLong(long value, byte[] dst, int offset, int length, boolean reverse) {
        for (int k = 0; k < length; k++) {
            // Writes the lowest byte first. For 0x1234 with length 2, reverse false stores 12 34,
            // and reverse true stores 34 12.
            dst[offset + (reverse ? k : length - 1 - k)] = (byte) (value >> 8 * k);
        }
    }
}
