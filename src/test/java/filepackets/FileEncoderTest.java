/*
 * Checks how FileEncoder cuts a file into fixed-size packets and hands them to onPacket, then
 * reports the end through onComplete. Each packet has a three-byte header (opcode, a fixed value,
 * a sequence byte) followed by file data. Packets of ten bytes therefore carry seven file bytes
 * each. The sequence byte counts in its low seven bits, and its high bit marks the last packet of
 * a blob.
 */
package filepackets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import status.EndReason;

/** Pushing a file to the head unit as standard blobs of file data packets. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileEncoderTest {

    /**
     * Gives each test fresh files and deletes them afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packets in the order the encoder emitted them, shared across every push in a test.
     */
    private final List<byte[]> packets = new ArrayList<>();
    private final List<Integer> ends = new ArrayList<>();

    /**
     * Byte i holds i truncated to a byte, so a packet's first data byte shows the file offset it
     * was read from, up to 127.
     */
    private File file(int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void push(File file, long offset, boolean overwrite) throws IOException {
        // The 10 is the packet size, giving 7 data bytes after the header; 4 is the value expected
        // back in each packet's second byte.
        new FileEncoder("FileEncoderTest", 4, file, 10, offset, FileDataPacket.OPCODE, overwrite) {
            @Override
            protected void onComplete(int endReason) {
                ends.add(endReason);
            }

            @Override
            protected void onPacket(byte[] packet, int seq, int bytes) {
                // The low seven bits of the third byte must match the seq the encoder reports.
                assertEquals(packet[2] & 0x7F, seq);
                packets.add(packet);
            }
        }.run();
    }

    /** The file bytes the packets carry, after each packet's three byte header. */
    private byte[] carried() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            out.write(packet, 3, packet.length - 3);
        }
        return out.toByteArray();
    }

    @Test
    public void fileGoesOutInPacketsOfTheMaximumSize() throws IOException {
        // 700 bytes at 7 per packet is exactly 100 full packets, with no short tail.
        push(file(700), 0, true);

        assertEquals(100, packets.size());
        for (int i = 0; i < 100; i++) {
            byte[] packet = packets.get(i);
            assertEquals(10, packet.length);
            assertEquals(FileDataPacket.OPCODE, packet[0]);
            assertEquals(4, packet[1]);
            // Only packet 99 carries the last-packet flag: 0x80 | 99 = 227.
            assertEquals(i == 99 ? 0x80 | i : i, packet[2] & 0xFF);
        }
        // A second file of the same size has identical bytes by construction, so it serves as the
        // expected content.
        assertArrayEquals(Files.readAllBytes(file(700).toPath()), carried());
        assertEquals(List.of(EndReason.COMPLETE), ends);
    }

    @Test
    public void offsetAndBlobLimitShapeThePush() throws IOException {
        // Without overwrite the push resumes at the offset.
        push(file(20), 6, false);
        assertEquals(2, packets.size());
        // 6 is the first data byte because the file's byte 6 holds 6.
        assertEquals(6, packets.get(0)[3]);
        // 20 - 6 = 14 bytes, which is two full packets of 7.
        assertEquals(14, carried().length);

        // With overwrite it starts over; past 128 packets a second blob begins.
        packets.clear();
        // 897 bytes is 128 full packets of 7 plus a 129th packet carrying 1 byte.
        push(file(7 * 128 + 1), 6, true);
        assertEquals(129, packets.size());
        // Packet 127 closes the first blob, so its sequence 127 gets the flag.
        assertEquals(0x80 | 127, packets.get(127)[2] & 0xFF);
        // The second blob restarts at sequence 0, and as the final packet it is flagged too.
        assertEquals(0x80, packets.get(128)[2] & 0xFF);
        assertEquals(7 * 128 + 1, carried().length);
        // Each push appends one end reason.
        assertTrue(ends.stream().allMatch(end -> end == EndReason.COMPLETE));
    }
}
