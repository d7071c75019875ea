/*
 * Decodes the two device packet types of this blob exchange: a fixed three-byte response and a
 * request part that wraps a Packet decoded by PacketCodec. Both decoders return null instead of
 * throwing when decoding fails, and both packet types pass 167 to DevicePacket.
 */
package brareno;

import app.log.TagLogger;
import blob.BlobFlags;
import blob.Packet;
import blob.PacketCodec;
import com.ralrevio.common.codecs.Decoder;

public abstract class CruxBoltPrefsCodec {
    private static final TagLogger log = new TagLogger("CruxBoltPrefsCodec");

    /**
     * Reads request id, sequence and result as three unsigned bytes in that order; any exception
     * from the decoder is logged with its stack trace and turned into null.
     */
    public static BlobRsp decodeRsp(Decoder decoder) {
        try {
            int reqId = decoder.readUnsignedByte();
            int seq = decoder.readUnsignedByte();
            int result = decoder.readUnsignedByte();
            
            return new BlobRsp(reqId, seq, result);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static BlobPart decodeReqPart(Decoder decoder, boolean skipNetworkHeader) {
        // A null packet from PacketCodec is logged and passed on as null; skipNetworkHeader goes
        // through unchanged.
        Packet wrapped = PacketCodec.decodePacket(decoder, true, skipNetworkHeader);
        if (wrapped == null) {
            log.error("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        }
        return new BlobPart(wrapped);
    }

    public static class BlobRsp extends DevicePacket {
        private final int reqId;
        private final int seq;
        private final int result;
        
        BlobRsp(int reqId, int seq, int result) {
            super(167);
			this.reqId = reqId;
			this.seq = seq;
            this.result = result;
        }
        
        public int getResult() {
        	return result;
        }
        
        public int getReqId() {
        	return reqId;
        }
        
        @Override
        public String toString() {
            // The result is printed through BlobFlags.describe rather than as a number.
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + reqId +  " " + BlobFlags.describe(result) + " seq=" + seq + "]";
        }
    }

    /**
     * Forwards every Packet method to the wrapped packet, so it can travel as a Packet while
     * keeping the DevicePacket base.
     */
    public static class BlobPart extends DevicePacket implements Packet {
        private final Packet wrapped;

        public BlobPart(Packet wrapped) {
            super(167);
            this.wrapped = wrapped;
        }

        @Override
        /**
         * The sequential index of this part.
         * 
         * @return The sequential index of this part.
         */
        public Integer getSeq() {
            return wrapped.getSeq();
        }

        @Override
        public byte[] getData() {
            return wrapped.getData();
        }

        @Override
        /**
         * Is this the last packet.
         * 
         * @return Is this the last packet.
         */
        public boolean isLast() {
            return wrapped.isLast();
        }

        @Override
        public int getSize() {
            return wrapped.getSize();
        }

        @Override
        public String toString() {
            return "CruxBoltPrefsCodec.BlobPart [" + getSize() + "]";
        }
    }
}
