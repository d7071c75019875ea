package workout;

import blob.StdBlobCodec;
import blob.StdBlobRsp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Workout data as blobs (opcode 4 a part, opcode 5 the head unit's reply to a blob the app sent).
 */
public final class WorkoutDataV2Codec {

    private WorkoutDataV2Codec() {
    }

    /** A part of a blob: blob id, sequence byte (top bit marks the last part), bytes. */
    public static class WorkoutDataV2Packet extends Packet implements StdBlobCodec.Part {
        private final int blobId;
        private final int seq;
        private final boolean last;
        private final byte[] data;

        public WorkoutDataV2Packet(Decoder decoder) {
            super(321);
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

        /** The packet is itself the blob part. */
        public StdBlobCodec.Part getBlob() {
            return this;
        }

        @Override
        public String toString() {
            return "WorkoutDataV2Packet [blob=" + blobId + " seq=" + seq + (last ? " last" : "") + "]";
        }
    }

    /** A standard blob reply. */
    public static class WorkoutDataV2Rsp extends Packet {
        private final StdBlobRsp stdBlobRsp;

        public WorkoutDataV2Rsp(Decoder decoder) {
            super(322);
            StdBlobRsp rsp = StdBlobCodec.decode(decoder);
            stdBlobRsp = rsp != null ? rsp : new StdBlobRsp(0, 0, 1, new byte[0]);
        }

        public StdBlobRsp getStdBlobRsp() {
            return stdBlobRsp;
        }

        @Override
        public String toString() {
            return "WorkoutDataV2Rsp [" + stdBlobRsp + "]";
        }
    }
}
