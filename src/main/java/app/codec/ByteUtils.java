/*
 * Converts between raw bytes and numbers for packet decoding. Multi-byte integers and floats are
 * read little-endian, with the first argument as the lowest byte, and single bits are tested by
 * their index. readBits pulls a bit range out of a byte array, counting from the least significant
 * bit of the first byte. All methods are static and share no state; crc16 runs a fresh Crc16 on
 * each call.
 */
package app.codec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteUtils {

    public static boolean isBitSet(int value, int bit) {
        // Only bits 0 to 7 are accepted, so this tests within one byte; for example,
        // isBitSet(0x05, 2) is true.
        if (bit < 0 || bit > 7) {
            throw new IllegalArgumentException("" + bit);
        }
        return (value & (1 << bit)) > 0;
    }

    public static int crc16(byte[] bytes) {
        return new Crc16().update(bytes).getValue();
    }

    public static boolean hasFlag(int bits, int flag) {
        return (bits & flag) > 0;
    }

    public static boolean[] toBits(byte[] b) {
        // Bits come out least significant first within each byte, so {0x05} gives true, false,
        // true, then five false.
        final boolean[] result = new boolean[8 * b.length];
        int i=0;
        for (byte t : b) {
            result[i++] = (t & 0x01) > 0;
            result[i++] = (t & 0x02) > 0;
            result[i++] = (t & 0x04) > 0;
            result[i++] = (t & 0x08) > 0;
            result[i++] = (t & 0x10) > 0;
            result[i++] = (t & 0x20) > 0;
            result[i++] = (t & 0x40) > 0;
            result[i++] = (t & 0x80) > 0;
        }
        return result;
    }

    public static float littleEndianFloat(byte b1, byte b2, byte b3, byte b4) {
        ByteBuffer bf = ByteBuffer.wrap(new byte[] {b1, b2, b3, b4});
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getFloat();
    }

    public static float readFloat(byte[] input) {
        if (input.length != 4) {
            throw new AssertionError("input must be 4 bytes: " + input.length);
        }
        return ByteUtils.littleEndianFloat(input[0], input[1], input[2], input[3]);
    }

    public static String toHexString(byte[] b) {
        final StringBuilder sb = new StringBuilder();
        for (byte by : b) {
            if (sb.length() > 0) sb.append(':');
            // Formatting a byte with %02x prints two lowercase hex digits even for negative bytes,
            // so {0x0A, (byte) 0xFF} gives 0a:ff, and an empty array gives an empty string.
            sb.append(String.format("%02x", by));
        }
        return sb.toString();
    }

    public static int toInt16(byte b1, byte b2) {
        // BigInteger reads its array big-endian and signed, so reversing the arguments makes b1
        // the low byte and the top bit of b2 the sign: (0xFE, 0xFF) gives -2.
        BigInteger big = new BigInteger(new byte[] {b2, b1});
        return big.intValue();
    }

    public static int toInt32(byte b1, byte b2, byte b3, byte b4) {
        BigInteger big = new BigInteger(new byte[] {b4, b3, b2, b1});
        return big.intValue();
    }

    public static int toUnsignedInt16(byte b1, byte b2) {
        return unsigned(b1) | (unsigned(b2) << 8);
    }

    public static int toUnsignedInt24(byte b1, byte b2, byte b3) {
        return unsigned(b1) | (unsigned(b2) << 8) | (unsigned(b3) << 16);
    }

    public static long toUnsignedInt32(byte b1, byte b2, byte b3, byte b4) {
        // Each byte is widened to long before shifting, since an int shifted by 24 turns negative
        // when the top byte is 0x80 or more.
        return unsigned(b1) | ((long) unsigned(b2) << 8) | ((long) unsigned(b3) << 16) | ((long) unsigned(b4) << 24);
    }

    public static long toUnsignedInt48(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        return unsigned(b1) | ((long) unsigned(b2) << 8) | ((long) unsigned(b3) << 16) | ((long) unsigned(b4) << 24)
                | ((long) unsigned(b5) << 32) | ((long) unsigned(b6) << 40);
    }

    public static int unsigned(byte b1) {
        return b1 & 0xff;
    }

    public static long readBits(byte[] data, int startBit, int bitsToRead) {
        int start = startBit / 8;
        // Bytes visited run to the one holding the last bit, so 12 bits from bit 4 gives 2.
        int end = (startBit + bitsToRead + 7) / 8;
        int x = start * 8;
        long orgValue = 0;
        int byteToBitsShift = 0;
        // Only the first byte is shifted by the start bit offset
        int bitOffset = startBit % 8;
        for (int curByte = start; curByte < end; curByte++) {
            // The byte is sign-extended to int, but the masks below only take bits 0 to 7.
            int value = data[curByte];
            // From the second byte on, bits are shifted left by their distance past startBit; the
            // first byte keeps its bits in place and is corrected by the right shift after its
            // loop.
            if (x > startBit) {
                byteToBitsShift = x - startBit;
            }
            for (int b = 0x01; b < 256; b = b << 1) {
                if (x++ >= startBit) {
                    orgValue += (long) (value & b) << byteToBitsShift;
                }
                if (x >= startBit + bitsToRead) {
                    break;
                }
            }
            // Example: data {0xAB, 0xCD}, startBit 4 and bitsToRead 8 give end 2. The first byte
            // contributes 0xA0, shifted down to 0x0A. The low nibble 0xD of the second byte is
            // then added shifted left by 4, giving 0xDA.
            orgValue = orgValue >>> bitOffset;
            bitOffset = 0;
        }
        
        return orgValue;
    }

}
