package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import app.log.TagLogger;
import app.time.DateValue;
import app.time.TimeUtils;

/**
 * Helper class used to encode a packet.
 */

public class PacketEncoder {

    /**
     * Fields are appended in call order with no framing or padding, so the reader must consume
     * them in the same order.
     */
    private final ByteArrayOutputStream buffer;

    public PacketEncoder() {
        super();
        this.buffer = new ByteArrayOutputStream();
    }

    public void writeBool(boolean value) {
        writeUint8(value ? 1 : 0);
    }

    /**
     * The in-memory stream does not fail on write, so an IOException is treated as impossible and
     * becomes an AssertionError.
     */
    public void writeBytes(byte[] bytes) {
        try {
            buffer.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeFloat(float value) {
        writeBytes(ValueEncoder.floatToBytes(value));
    }

    /**
     * Writes 1 byte.
     *
     * @param value value of byte to write.
     */
    public void writeByte(int value) {
        // Range checked: values outside 0 to 255 throw IllegalArgumentException, unlike
        // writeSingleByte.
        writeUint8(value);
    }

    /**
     * Writes the low byte of the value without range checking.
     *
     * @param value value of byte to write.
     */
    public void writeSingleByte(int value) {
        try {
            // Only the low byte is kept, so 0x1FF and -1 both write 0xFF.
            buffer.write(ValueEncoder.byteToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeString(String value) {
        // The limit counts chars but the prefix counts bytes in the platform default charset. A
        // string of 255 chars or fewer can still exceed 255 bytes and make writeUint8 throw. An
        // empty string writes a single 0.
        if (value.length() > 255) throw new IllegalArgumentException("Max string len is 255");
        final byte[] bytes = value.getBytes();
        writeUint8(bytes.length);
        try {
            buffer.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeRawString(String value) {
        // There is no length prefix. The string is ended by a 0 byte.
        writeBytes(value.getBytes());
        writeUint8(0);
    }

    /**
     *  Writes a date as seconds in a uint32.
     *
     *  Dates after 0xFFFFFFFF seconds are logged as an assertion failure and written as 0.
     *
     * @param date the date to be encoded.
     */
    public void writeDate(DateValue date) {
        writeDateSeconds(date.getTimeMs());
    }

    public void writeDateSeconds(long unixMs) {
        // Floor rounds negative times down: 1500 ms gives 1 and -1 ms gives -1, which
        // checkedUint32ToBytes then rejects.
        long unixSeconds = (long) Math.floor(((double) unixMs) / 1000.0);
        // Still writes 4 bytes so the fields after it keep their offsets.
        if (unixSeconds > 0xFFFFFFFFL) {
            TagLogger.assertFailed("Cannot encode dates after 21060702_0628 (UTC): "  + unixMs);
            writeUint32(0);
            return;
        }
        writeUint32(unixSeconds);
    }

    /**
     *  Writes a time as a uint24.
     *
     * @param time the time to be encoded.
     */
    public void writeTime(TimeUtils time) {
        // Fractional seconds are dropped. The limit 0xFFFFFF is 16777215 seconds, and negative
        // values fail in checkedUint24ToBytes.
        long seconds = (long) Math.floor(time.getSeconds());
        if (seconds > 0xFFFFFF) {
            throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + time);
        }
        writeUint24((int)seconds);
    }

    public byte[] toByteArray() {
        // Returns a copy, so writing can continue after taking a snapshot.
        return buffer.toByteArray();
    }

    public void writeInt32(int value) {
        try {
            buffer.write(ValueEncoder.checkedUint16ToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public PacketEncoder writeInts(Collection<Integer> ids) {
        for (int id : ids) {
            writeInt32(id);
        }
        return this;
    }

    /**
     * Writes the size of the list followed by its values, each as a uint16.
     *
     * @param ids list of values to write.
     * @return the encoder.
     */
    public PacketEncoder writeIntList(Collection<Integer> ids) {
        writeInt32(ids.size());
        return writeInts(ids);
    }

    public void writeUint24(int value) {
        try {
            buffer.write(ValueEncoder.checkedUint24ToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeUint32(long value) {
        try {
            buffer.write(ValueEncoder.checkedUint32ToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeUint8(int value) {
        try {
            buffer.write(ValueEncoder.checkedUint8ToBytes(value));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeClampedUint8(int value) {
        writeUint8(ValueEncoder.clampUint8(value));
    }

    @Override public String toString() {
        return "Encoder [" + buffer.size() + "]";
    }
}
