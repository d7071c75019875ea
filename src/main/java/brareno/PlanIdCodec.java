/*
 * Decodes the request parts and the response of a plan selection exchange. decodeReqPart wraps a
 * Packet from PacketCodec in ReqPart, built with 241, and decodeRsp reads a StdBlobRsp and turns
 * the first byte of its payload into a CruxPlanManagerSelectPlanResult held by Rsp, built with
 * 242. Both return null when decoding fails.
 */
package brareno;

import app.log.TagLogger;
import blob.Packet;
import blob.PacketCodec;
import blob.StdBlobCodec;
import blob.StdBlobRsp;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanResult;

public abstract class PlanIdCodec {
    private static final TagLogger log = new TagLogger("BPlanIdCodec");

    public static ReqPart decodeReqPart(Decoder decoder, boolean skipNetworkHeader) {
        Packet wrapped = PacketCodec.decodePacket(decoder, true, skipNetworkHeader);
        if (wrapped == null) {
            log.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }
        return new ReqPart(wrapped);
    }

    public static Rsp decodeRsp(Decoder decoder) {
        try {
            // Any exception, including one thrown inside StdBlobCodec, is logged and becomes null,
            // without a stack trace.
            StdBlobRsp planPart = StdBlobCodec.decode(decoder);
            if (planPart == null) {
                log.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }
            byte[] planPartData = planPart.getBytes();
            // An empty payload yields a Rsp with a null result, which getResultCode treats as
            // pending.
            if (planPartData.length == 0) {
                return new Rsp(planPart, null);
            }

            // Java bytes are signed, so payload bytes 0x80 to 0xFF reach fromCode as -128 to -1.
            int resultCode = planPartData[0];

            CruxPlanManagerSelectPlanResult standardResult = CruxPlanManagerSelectPlanResult.fromCode(resultCode);

            // A code that fromCode does not recognise rejects the whole response rather than
            // keeping the blob part.
            if (standardResult == null) {
                log.error("decodeRsp invalid resultCode", resultCode);
                return null;
            }

            return new Rsp(planPart, standardResult);
        } catch (Exception e) {
            log.error("decodeRsp Exception", e);  
            return null;
        }
    }

    /**
     * Forwards every Packet method to the wrapped packet, which also supplies the text for
     * toString.
     */
    public static class ReqPart extends DevicePacket implements Packet {
        private final Packet wrapped;

        public ReqPart(Packet wrapped) {
            super(241);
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
            return "BPlanIdCodec.ReqPart [" + wrapped + "]";
        }
    }

    public static class Rsp extends DevicePacket {
        private final StdBlobRsp planPart;
        private final CruxPlanManagerSelectPlanResult resultCode;

        Rsp(StdBlobRsp planPart, CruxPlanManagerSelectPlanResult resultCode) {
            super(242);
            this.planPart = planPart;
            this.resultCode = resultCode;
        }

        /**
         * Id and part count come straight from the StdBlobRsp, so they are available even while
         * the result is pending.
         */
        public int getPlanId() {
            return planPart.getId();
        }

        public int getPartCount() {
            return planPart.getCount();
        }

        /**
         * The result code or NULL if PENDING
         * 
         * @return The result code or NULL if PENDING
         */
        public CruxPlanManagerSelectPlanResult getResultCode() {
            return resultCode;
        }

        @Override
        public String toString() {
            return "BPlanIdCodec.Rsp [" + planPart + " " + resultCode + "]";
        }
    }
}
