/*
 * Exercises Decoder's reads over a byte array, where each read advances one shared position.
 * Because of that, the order of calls in each test decides which bytes each read sees. The tests
 * cover little-endian integers of several widths, a float, zero-terminated and length-prefixed
 * strings, and the format reader, which consumes its byte whether or not it matches.
 */
package com.ralrevio.common.codecs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderTest {

    @Test
    public void readsLittleEndianValuesInSequence() {
        Decoder decoder = new Decoder(new byte[] {
                (byte) 0xFE, (byte) 0xFF, // short -2
                (byte) 0xFE, (byte) 0xFF, // ushort 65534
                0x01, 0x00, 0x00, (byte) 0x80, // uint32 0x80000001
                0x01, 0x02, 0x03, // int24 0x030201
                0x00, 0x00, (byte) 0x80, 0x3F, // float 1.0
                (byte) 0xC8 });
        // The bytes 0xFE, 0xFF read as signed 16-bit give -2; the same pair read unsigned next
        // gives 65534.
        assertEquals(-2, decoder.readShort());
        assertEquals(65534, decoder.readUShort());
        assertEquals(0x80000001L, decoder.readUInt32());
        assertEquals(0x030201, decoder.readInt24());
        assertEquals(1.0f, decoder.readFloat(), 0f);
        assertEquals(200, decoder.readUnsignedByte());
        // The reads take 2 + 2 + 4 + 3 + 4 + 1 = 16 bytes, the whole array.
        assertEquals(0, decoder.getRemaining());
    }

    @Test
    public void stringsStopAtTheirEnd() {
        Decoder decoder = new Decoder(new byte[] { 'a', 'b', 0, 2, 'c', 'd', 7, 'e', 'f' });
        // Reads up to the 0 and skips it, leaving the position on the length byte 2.
        assertEquals("ab", decoder.readCString());
        // readString takes a length byte first, here 2, and then that many characters: 'c' and
        // 'd'.
        assertEquals("cd", decoder.readString());
        assertEquals(7, decoder.readUnsignedByte());
        // Without a terminator the rest is read and the position passes the end by one.
        assertEquals("ef", decoder.readCString());
        assertEquals(-1, decoder.getRemaining());
    }

    @Test
    public void expectedFormatIsConsumedEvenWhenUnexpected() {
        Decoder decoder = new Decoder(new byte[] { 0, 5, 9 });
        // A byte equal to an expected value is returned. 5 matches neither 0 nor 1, yet it is
        // still returned and consumed, as the following read of 9 shows.
        assertEquals(0, decoder.readExpectedFormat(0));
        assertEquals(5, decoder.readExpectedFormat(0, 1));
        assertEquals(9, decoder.readUnsignedByte());
    }
}
