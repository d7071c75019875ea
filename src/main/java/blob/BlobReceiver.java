package blob;

import java.io.ByteArrayOutputStream;

/**
 * Assembles one blob from its parts in sequence. A part out of sequence or without data ends the
 * blob; after the last part onBlob gets it whole, and the receiver starts a new blob.
 */
public abstract class BlobReceiver {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int nextSeq;

    protected abstract String getLogTag();

    protected abstract void onBlob(Blob blob);

    protected abstract void onBlobDecodeFailed();

    protected abstract void onOutOfSequence(Packet part, int expectedSeq);

    public synchronized void receivePacket(Packet part) {
        if (part.getData() == null) {
            reset();
            onBlobDecodeFailed();
            return;
        }
        Integer seq = part.getSeq();
        if (seq != null && seq != nextSeq) {
            int expected = nextSeq;
            reset();
            onOutOfSequence(part, expected);
            return;
        }
        nextSeq++;
        bytes.write(part.getData(), 0, part.getSize());
        if (part.isLast()) {
            Blob blob = new Blob(0, bytes.toByteArray());
            reset();
            onBlob(blob);
        }
    }

    private void reset() {
        bytes.reset();
        nextSeq = 0;
    }
}
