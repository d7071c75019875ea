/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.message;

public final class MessageUtils {

    private MessageUtils() {
    }

    /** Unsigned little-endian number of length bytes at offset. */
    public static long k(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** The bits of value under mask, shifted down. */
    public static int g(int value, int mask, int shift) {
        return (value & mask) >> shift;
    }
}
