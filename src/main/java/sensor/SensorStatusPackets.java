package sensor;

import blob.Blob;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Sensor statuses (opcode 3 of 0xE023). The app asks for all; the head unit answers with one blob
 * per sensor, whose body is the sensor id and a flags byte (bit 0 paired, bit 1 active).
 */
public final class SensorStatusPackets {

    static final int OPCODE = 3;

    private SensorStatusPackets() {
    }

    public static byte[] buildGetAllRequest() {
        return new byte[]{OPCODE};
    }

    /** Null when the blob is too short. */
    public static SensorStatus decodeStatus(Blob blob) {
        byte[] data = blob.getData();
        if (data.length < 2) {
            return null;
        }
        int flags = data[1] & 0xFF;
        return new SensorStatus(data[0] & 0xFF, (flags & 1) != 0, (flags & 2) != 0);
    }

    /** A part of a status blob: blob id, sequence byte (top bit marks the last part), bytes. */
    public static class SensorStatusBlobPacket extends Packet implements blob.Packet {
        private final int blobId;
        private final int seq;
        private final boolean last;
        private final byte[] data;

        public SensorStatusBlobPacket(Decoder decoder) {
            super(170);
            blobId = decoder.readUnsignedByte();
            int seqByte = decoder.readUnsignedByte();
            seq = seqByte & 0x7F;
            last = (seqByte & 0x80) != 0;
            data = decoder.readRemainingBytes();
        }

        public Integer getBlobId() {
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
            return "SensorStatusBlobPacket [blob=" + blobId + " seq=" + seq + (last ? " last" : "") + "]";
        }
    }
}
