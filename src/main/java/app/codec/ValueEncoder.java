package app.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import app.util.RangeUtil;

public abstract class ValueEncoder {

    /**
     * Only bits 0 to 7. For example, withBit(0x01, 3, true) gives 0x09 and withBit(0x09, 0, false)
     * gives 0x08.
     */
    public static int withBit(int b, int bit, boolean set) {
        if (bit < 0 || bit > 7) {
            throw new IllegalArgumentException("" + bit);
        }
        if (set) {
            return b | (1 << bit);
        } else {
            return b & (~(1 << bit));
        }
    }

    /**
     * IEEE 754 in little-endian order, the inverse of ByteUtils.readFloat.
     */
    public static byte[] floatToBytes(float f) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putFloat(f);
        return buffer.array();
    }

    /**
     * Keeps the low 16 bits with no range check, low byte first: 0x1234 gives 34 12, and -1 gives
     * FF FF.
     */
    public static byte[] int16LeToBytes(int value) {
        return new byte[] {
                (byte) value,
                (byte) (value >> 8)};
    }

    /**
     * Low 24 bits, low byte first. Higher bits are dropped.
     */
    public static byte[] int24LeToBytes(int value) {
        return new byte[] {
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16)};
    }

    /**
     * Low 32 bits of the long, low byte first.
     */
    public static byte[] int32LeToBytes(long value) {
        return new byte[] {
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)};
    }

    public static byte[] byteToBytes(int value) {
        return new byte[] {
                (byte) value};
    }

    public static int clampUint8(int value) {
        return RangeUtil.clamp(value, 0, 0xFF);
    }

    /**
     * Creates a 2 byte encoding of the int16 passed in.
     *
     * @throws IllegalArgumentException if the value won't fit in an Int16 (signed 16 bits).
     *
     * @param value the value to encode.
     * @return the 2 bytes encoding the int16.
     */
    public static byte[] checkedInt16ToBytes(int value) {
        // Negative values are written in two's complement, so -2 gives FE FF.
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException("" + value);
        }
        return int16LeToBytes(value);
    }

    /**
     * Creates a 2 byte encoding of the uint16 passed in.
     *
     * @throws IllegalArgumentException if the value won't fit in a UInt16 (unsigned 16 bits).
     *
     * @param value the value to encode.
     * @return the 2 bytes encoding the uint16.
     */
    public static byte[] checkedUint16ToBytes(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("" + value);
        }
        return int16LeToBytes(value);
    }

    public static byte[] checkedUint24ToBytes(int value) {
        if (value < 0 || value > 0xFFFFFF) {
            throw new IllegalArgumentException("" + value);
        }
        return int24LeToBytes(value);
    }

    public static byte[] checkedUint32ToBytes(long value) {
        // Takes a long so the full unsigned range up to 0xFFFFFFFF can be passed.
        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + value);
        }
        return int32LeToBytes(value);
    }


    public static byte[] checkedUint8ToBytes(int value) {
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFF " + value);
        }
        return byteToBytes(value);
    }

    /**
     * Big-endian with the most significant half first, unlike the little-endian integer helpers
     * above.
     */
    public static byte[] uuidToBytes(UUID value) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(value.getMostSignificantBits());
        bb.putLong(value.getLeastSignificantBits());
        return bb.array();
    }
}
