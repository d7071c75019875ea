/*
 * Decodes one chunk of a multi-part activity transfer: a sequence byte followed by whatever
 * payload bytes the decoder still holds.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class ActivityPartPacket extends EventPacket {

    private final int sequenceNumber;
    private final byte[] data;

    public ActivityPartPacket(Decoder decoder) {
        super(135);
        this.sequenceNumber = decoder.readUnsignedByte();
        // A chunk with only the sequence byte leaves data null rather than an empty array, so
        // callers must check for null.
        if (decoder.getRemaining() > 0) {
            data = decoder.readRemainingBytes();
        } else {
            data = null;
        }
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }

}
