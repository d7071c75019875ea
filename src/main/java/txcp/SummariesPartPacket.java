/*
 * Decodes one chunk of a multi-part summary transfer: a sequence byte followed by any remaining
 * payload bytes.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class SummariesPartPacket extends EventPacket {

    private final int sequenceNumber;
    private final byte[] data;

    public SummariesPartPacket(Decoder decoder) {
        super(136);
        this.sequenceNumber = decoder.readUnsignedByte();
        // With no payload left after the sequence byte, data is null rather than an empty array.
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
        return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }

}
