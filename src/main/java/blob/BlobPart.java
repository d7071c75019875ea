package blob;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A part of a standard blob as the device sends it after the opcode: blob id, sequence byte (the
 * top bit marks the last part), then the part's bytes. StdBlobCodec.encode writes the same layout.
 */
public class BlobPart extends Packet implements StdBlobCodec.Part {

    private final int blobId;
    private final int seq;
    private final boolean last;
    private final byte[] data;

    public BlobPart(int type, Decoder decoder) {
        super(type);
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
        return getClass().getSimpleName() + " [blob=" + blobId + " seq=" + seq + (last ? " last" : "") + " "
                + data.length + " bytes]";
    }
}
