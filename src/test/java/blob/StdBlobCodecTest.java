/*
 * Encodes bodies with StdBlobCodec.encode into parts of at most 20 bytes, then passes each part to
 * a codec subclass as a packet of the file characteristic. onBlob records each assembled blob and
 * its last part number, and onComplete records each blob's id, size and result. The assertions
 * check the order in which blobs finish, that their bodies are whole, and how an out-of-sequence
 * part or a stale partial blob is handled. Time moves through the instrumented app.time clock.
 */
package blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;
import com.ralrevio.connector.packets.Packet;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Standard blobs as the head unit's file characteristic (0xE036) carries them. The codec reads the
 * clock through app.time, instrumented here so that the device clock applies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "app.time")
public class StdBlobCodecTest {

    /**
     * Holds lines in the order the codec calls back. A blob that fails gives only its onComplete
     * line.
     */
    private final List<String> results = new ArrayList<>();
    private final List<Blob> blobs = new ArrayList<>();

    private final StdBlobCodec codec = new StdBlobCodec() {
        @Override
        protected String getLogTag() {
            return "StdBlobCodecTest";
        }

        // Accepts every blob, so each assembled one completes OK.
        @Override
        protected BlobResult onBlob(int blobId, int psn, Blob blob) {
            blobs.add(blob);
            results.add(blobId + " last part " + psn);
            return BlobResult.OK;
        }

        @Override
        protected void onComplete(int blobId, int size, BlobResult result) {
            results.add(blobId + " " + size + " " + result);
        }
    };

    private static byte[] body(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // Multiples of 7 give every position a different byte, up to 256 positions, so a part
            // placed wrong would change the body.
            body[i] = (byte) (i * 7);
        }
        return body;
    }

    /** A file data part (opcode 5) as the characteristic delivers it. */
    private void receive(byte[] part) {
        // 57398 is 0xE036. The cast requires that this characteristic's data parts become
        // StdBlobCodec.Part packets.
        codec.receive((StdBlobCodec.Part) Packet.createPacket(57398, part));
    }

    @Test
    public void partsOfTwoBlobsAssembleIntoTheirBodies() {
        // With 20-byte parts, the 50-byte body needs 3 parts and the 17-byte body fits in one.
        List<byte[]> first = StdBlobCodec.encode(5, 1, body(50), 20);
        List<byte[]> second = StdBlobCodec.encode(5, 2, body(17), 20);
        assertEquals(3, first.size());
        for (int i = 0; i < first.size(); i++) {
            // The parts are interleaved: the second blob's only part arrives right after the first
            // blob's part 0, so blob 2 completes first.
            receive(first.get(i));
            if (i < second.size()) {
                receive(second.get(i));
            }
        }

        // Part numbers count from 0, so blob 1's last part is 2 and blob 2's is 0.
        assertEquals(List.of("2 last part 0", "2 17 OK", "1 last part 2", "1 50 OK"), results);
        assertArrayEquals(body(17), blobs.get(0).getData());
        assertArrayEquals(body(50), blobs.get(1).getData());
    }

    @Test
    public void aPartOutOfSequenceFailsItsBlob() {
        List<byte[]> parts = StdBlobCodec.encode(5, 3, body(50), 20);
        receive(parts.get(0));
        receive(parts.get(2));
        // Part 2 after part 0 fails the blob, with the 17 bytes taken so far.
        assertEquals(List.of("3 17 FAILED"), results);

        // The next blob of that id starts afresh.
        for (byte[] part : parts) {
            receive(part);
        }
        assertEquals(List.of("3 17 FAILED", "3 last part 2", "3 50 OK"), results);
    }

    @Test
    public void aBlobSentAgainAfterItsTimeoutAssemblesAfresh() {
        List<byte[]> parts = StdBlobCodec.encode(5, 4, body(50), 20);
        receive(parts.get(0));
        // Moves the instrumented clock 11 s ahead, past the point where the partial blob no longer
        // counts, so receiving part 0 again starts a new blob instead of failing.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 11000);
        for (byte[] part : parts) {
            receive(part);
        }
        // The stale blob gives no FAILED line of its own.
        assertEquals(List.of("4 last part 2", "4 50 OK"), results);
    }
}
