package wsdp;

import blob.StdBlobCodec;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A part of a diagnostic message too long for one notification (opcode 2 of 0xE03B): the message
 * id, then the part's sequence byte (the top bit marks the last part), then its bytes.
 */
public class ClmMessagePacket extends Packet implements StdBlobCodec.Part {

    private final int blobId;
    private final int seq;
    private final boolean last;
    private final byte[] data;

    public ClmMessagePacket(Decoder decoder) {
        super(318);
        blobId = decoder.readUnsignedByte();
        int seqByte = decoder.readUnsignedByte();
        seq = seqByte & 0x7F;
        last = (seqByte & 0x80) != 0;
        data = decoder.readRemainingBytes();
    }

    @Override
    public int getBlobId() {
        return blobId;
    }

    @Override
    public Integer getSeq() {
        return seq;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean isLast() {
        return last;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public String toString() {
        return "ClmMessagePacket [id=" + blobId + " seq=" + seq + (last ? " last" : "") + "]";
    }
}
