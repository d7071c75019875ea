/*
 * Reads typed values one after another from a byte array, using a single cursor that each read
 * method advances by the bytes it consumes. The get methods and asString inspect the buffer
 * without moving the cursor. Callers load a buffer through the constructor or setData, then call
 * the reads in the order of the wire layout, because each value's offset depends on every earlier
 * read. Multi-byte conversions are delegated to ByteUtils, and unpackBits is a static helper that
 * needs no instance.
 */
package com.ralrevio.common.codecs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.codec.ByteUtils;

import app.time.DateValue;
import app.time.TimeUtils;

import app.log.LogHelper;

public class Decoder {

    public static class EnumDecodingError extends Exception {

        public EnumDecodingError(String enumName, int id) {
            super("Failed to decode " + enumName + " from code " + id);
        }

    }

    /**
     * Shared by all instances and threads; the constructor logs a debug line on every 100th
     * Decoder created, for example at counts 100, 200 and 300.
     */
    private static final AtomicLong instanceCounter = new AtomicLong(0L);

    private byte[] data;

    /**
     * Cursor into data; reads index data[position++], so reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private int position = 0;

    public Decoder(byte[] data) {
        this.data = data;

        long cnt = instanceCounter.incrementAndGet();
        if ((cnt % 100L) == 0) {
            LogHelper.debug3("Decoder", "Decoder", cnt, "instances");
        }
    }

    public byte[] getData() {
        return this.data;
    }

    public byte getFirstByte() {
        // Always reads data[0], whatever the cursor is, and leaves the cursor where it is.
        return this.data[0];
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Resets the cursor to zero so a reused instance reads the new buffer from its first byte.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    public String toString() {
        return "Decoder [len=" + data.length + " pos=" + position + "]";
    }

    /**
     * Becomes negative once readBytes or readCString has moved the cursor past the end.
     */
    public int getRemaining() {
        return this.data.length - this.position;
    }

    public byte[] readRemainingBytes() {
        return Arrays.copyOfRange(data, position, data.length);
    }

    public byte[] readBytes(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length " + length);
        }
        // Arrays.copyOfRange zero-fills any part of the range beyond the end of data, and the
        // cursor still advances by the full length.
        byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return value;
    }

    /**
     * Absolute read: the offset is independent of the cursor, and the cursor does not change.
     */
    public byte[] getBytesAt(int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    public int readUnsignedByte() {
        return ByteUtils.unsigned(data[position++]);
    }

    public boolean readBoolean() {
        // Only a byte equal to 1 gives true; 0 and values such as 2 or 255 give false.
        return this.readUnsignedByte() == 1;
    }

    public int readShort() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        return ByteUtils.toInt16(b0, b1);
    }

    public int readUShort() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        return ByteUtils.toUnsignedInt16(b0, b1);
    }

    public int readInt32() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        byte b2 = data[position++];
        byte b3 = data[position++];
        return ByteUtils.toInt32(b0, b1, b2, b3);
    }

    public long readUInt32() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        byte b2 = data[position++];
        byte b3 = data[position++];
        return ByteUtils.toUnsignedInt32(b0, b1, b2, b3);
    }

    public int readInt24() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        byte b2 = data[position++];
        return ByteUtils.toUnsignedInt24(b0, b1, b2);
    }

    public TimeUtils readInt24Object() {
        int value = readInt24();
        return TimeUtils.fromRaw(value);
    }

    public long readInt48() {
        byte b0 = data[position++];
        byte b1 = data[position++];
        byte b2 = data[position++];
        byte b3 = data[position++];
        byte b4 = data[position++];
        byte b5 = data[position++];
        return ByteUtils.toUnsignedInt48(b0, b1, b2, b3, b4, b5);
    }

    public String asString() {
        return new String(data);
    }

    public String readString() {
        // Length-prefixed: one unsigned byte gives the count (0 to 255), then that many bytes are
        // decoded with the platform default charset.
        byte[] bytes = readBytes(readUnsignedByte());
        return new String(bytes);
    }

    /**
     * Collects bytes up to the first zero byte; for example 'a','b',0,'c' gives "ab" and leaves
     * the cursor on 'c'. With no terminator the final increment leaves the cursor one past the
     * end.
     */
    public String readCString() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (position < data.length) {
            byte b = data[position];
            if (b != 0)
                stream.write(b);
            else
                break;
            position++;
        }
        position++;
        return new String(stream.toByteArray());
    }

    /**
     * @return List<Integer> where list.size() == count
     */
    public List readShortList(int count) {
        List list = new ArrayList();

        for (int i = 0; i < count; i++)
            list.add(readShort());

        return list;
    }

    /**
     * @return List<Integer>
     */
    public List readCountedShortList() {
        // The count is signed, so a negative prefix makes readShortList return an empty list,
        // while the two prefix bytes are still consumed.
        int count = readShort();
        return readShortList(count);
    }

    public float readFloat() {
        return ByteUtils.readFloat(readBytes(4));
    }

    public DateValue readTime() {
        return DateValue.fromSeconds(readUInt32());
    }

    public long readSecondsAsMs() {
        // Multiplies in long arithmetic, so the largest 32-bit value, 4294967295 seconds, becomes
        // 4294967295000 without overflow.
        return readUInt32() * 1000L;
    }

    /**
     * Reads a single byte as an 8 bit bitflags value.
     */
    public boolean[] readBitFlags() {
        byte[] bytes = new byte[] {
                (byte) readUnsignedByte()
        };
        return ByteUtils.toBits(bytes);
    }

    /**
     * @return the format read from the next byte
     */
    public int readExpectedFormat(int... formats) {
        // Consumes the byte whether or not it matches. A value not among formats is only logged
        // with a stack trace and is still returned, so callers must check it themselves.
        int format = readUnsignedByte();
        for (int f : formats) {
            if (format == f) {
                return format;
            }
        }
        LogHelper.error2("Decoder", "format unexpected format", format);
        LogHelper.logStackTrace();
        return format;
    }

    /**
     * Convert a byte array to a bit array (boolean array)
     * 
     * @return boolean[] (one element per bit)
     */
    public static boolean[] unpackBits(byte[] bytes) {
        // Bits come out least significant first within each byte; for example byte 0x05 gives
        // true, false, true, then five false.
        boolean[] bits = new boolean[bytes.length * 8];
        int i = 0;
        for (byte signed_byte : bytes) {
            int unsigned_byte = signed_byte & 0xFF;

            bits[i++] = (unsigned_byte & 1) > 0;
            bits[i++] = (unsigned_byte & 2) > 0;
            bits[i++] = (unsigned_byte & 4) > 0;
            bits[i++] = (unsigned_byte & 8) > 0;
            bits[i++] = (unsigned_byte & 16) > 0;
            bits[i++] = (unsigned_byte & 32) > 0;
            bits[i++] = (unsigned_byte & 64) > 0;
            bits[i++] = (unsigned_byte & 128) > 0;
        }
        return bits;
    }

    public void rewind() {
        // Moves only the cursor back to the start; the buffer is kept.
        position = 0;
    }
}
