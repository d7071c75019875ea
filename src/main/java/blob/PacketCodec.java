package blob;

import com.ralrevio.common.codecs.Decoder;

/**
 * Reads a blob part: an optional network header byte, then, when the part is sequenced, a byte
 * whose low 7 bits are the sequence number and whose top bit marks the last part, then the data.
 */
public final class PacketCodec {

    private PacketCodec() {
    }

    /** Null when the decoder holds no part. */
    public static Packet decodePacket(Decoder decoder, boolean sequenced, boolean skipNetworkHeader) {
        if (skipNetworkHeader && decoder.getRemaining() > 0) {
            decoder.readUnsignedByte();
        }
        if (sequenced && decoder.getRemaining() == 0) {
            return null;
        }
        Integer seq = null;
        boolean last = true;
        if (sequenced) {
            int seqByte = decoder.readUnsignedByte();
            seq = seqByte & 0x7F;
            last = (seqByte & 0x80) != 0;
        }
        return new Part(seq, last, decoder.readRemainingBytes());
    }

    static final class Part implements Packet {
        private final Integer seq;
        private final boolean last;
        private final byte[] data;

        Part(Integer seq, boolean last, byte[] data) {
            this.seq = seq;
            this.last = last;
            this.data = data;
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
            return "Part [seq=" + seq + (last ? " last" : "") + " " + data.length + " bytes]";
        }
    }
}
