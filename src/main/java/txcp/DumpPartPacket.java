/*
 * Decodes one chunk of a storage dump: a sequence byte, then all remaining bytes, read even when
 * none remain, unlike the activity and summary chunks.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class DumpPartPacket extends EventPacket {

    private final int sequenceNumber;
    private final byte[] data;

    public DumpPartPacket(Decoder decoder) {
        super(137);
        this.sequenceNumber = decoder.readUnsignedByte();
        this.data = decoder.readRemainingBytes();
    }

    @Override
    public String toString() {
        return "TXCPE_DumpPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
    }
}
