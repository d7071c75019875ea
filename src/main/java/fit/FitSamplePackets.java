package fit;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The parts of a FIT file the head unit sends (opcode 3 of 0xE027): each a sequence byte, whose
 * top bit marks the last part of a gzip blob, then its bytes.
 */
public final class FitSamplePackets {

    private FitSamplePackets() {
    }

    public static class FitSamplePacket extends Packet implements blob.Packet {

        private final int seq;
        private final boolean last;
        private final byte[] data;

        public FitSamplePacket(Decoder decoder) {
            super(210);
            int seqByte = decoder.readUnsignedByte();
            seq = seqByte & 0x7F;
            last = (seqByte & 0x80) != 0;
            data = decoder.readRemainingBytes();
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
            return "FitSamplePacket [seq=" + seq + (last ? " last" : "") + " " + data.length + " bytes]";
        }
    }
}
