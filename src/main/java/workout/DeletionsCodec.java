package workout;

import blob.StdBlobCodec;
import blob.StdBlobRsp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Workouts deleted on the head unit (opcode 11 a part of the blob, 12 the ack of one the app
 * sent): the blob body is the deleted ids, two bytes each.
 */
public final class DeletionsCodec {

    private DeletionsCodec() {
    }

    public static class DeletionsRequest {
        public final int[] deletedIds;

        DeletionsRequest(int[] deletedIds) {
            this.deletedIds = deletedIds;
        }

        @Override
        public String toString() {
            return "DeletionsRequest " + java.util.Arrays.toString(deletedIds);
        }
    }

    /** Null when the body is not whole ids. */
    public static DeletionsRequest decode(byte[] data) {
        if (data.length % 2 != 0) {
            return null;
        }
        Decoder decoder = new Decoder(data);
        int[] ids = new int[data.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = decoder.readUShort();
        }
        return new DeletionsRequest(ids);
    }

    /** A part of a blob: blob id, sequence byte (top bit marks the last part), bytes. */
    public static class DeletionsPacket extends Packet implements StdBlobCodec.Part {
        private final int blobId;
        private final int seq;
        private final boolean last;
        private final byte[] data;

        public DeletionsPacket(Decoder decoder) {
            super(216);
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
            return "DeletionsPacket [blob=" + blobId + " seq=" + seq + (last ? " last" : "") + "]";
        }
    }

    /** A standard blob reply. */
    public static class DeletionsAck extends Packet {
        private final StdBlobRsp stdBlobRsp;

        public DeletionsAck(Decoder decoder) {
            super(217);
            StdBlobRsp rsp = StdBlobCodec.decode(decoder);
            stdBlobRsp = rsp != null ? rsp : new StdBlobRsp(0, 0, 1, new byte[0]);
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "DeletionsAck [" + stdBlobRsp + "]";
        }
    }
}
