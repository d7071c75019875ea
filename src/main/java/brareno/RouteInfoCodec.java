/*
 * Decodes the request parts and the response of a route info exchange. decodeReqPart wraps a
 * Packet from PacketCodec in ReqPart, built with 228, and decodeRsp reads a StdBlobRsp and keeps
 * the first payload byte as an int result type in Rsp, built with 229. Both return null on
 * failure, and exceptions are logged without a stack trace.
 */
package brareno;

import app.log.TagLogger;
import blob.Packet;
import blob.PacketCodec;
import blob.StdBlobCodec;
import blob.StdBlobRsp;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.crux.route.CruxRouteResultType;

public abstract class RouteInfoCodec {
    private static final TagLogger log = new TagLogger("BRouteInfoCodec");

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
            StdBlobRsp routePart = StdBlobCodec.decode(decoder);
            if (routePart == null) {
                log.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }
            byte[] routePartData = routePart.getBytes();
            // An empty payload is given result type 7 instead of failing.
            if (routePartData.length == 0) {
                return new Rsp(routePart, 7);
            }

            // The byte is sign-extended, so 0x80 to 0xFF become -128 to -1, and no value is
            // rejected here, unlike the plan response.
            int resultType = routePartData[0];
            return new Rsp(routePart, resultType);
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
            super(228);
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
            return "BRouteInfoCodec.ReqPart [" + wrapped + "]";
        }
    }

    public static class Rsp extends DevicePacket {
        private final StdBlobRsp routePart;
        private final int resultType;

        Rsp(StdBlobRsp routePart, int resultType) {
            super(229);
            this.routePart = routePart;
            this.resultType = resultType;
        }

        /**
         * Id and count come straight from the StdBlobRsp, independent of the decoded result type.
         */
        public int getId() {
            return routePart.getId();
        }
        
        public int getResultType() {
            return resultType;
        }

        public int getCount() {
            return routePart.getCount();
        }

        @Override
        public String toString() {
            // The result type is rendered by CruxRouteResultType.toString, which receives whatever
            // value was decoded.
            return "BRouteInfoCodec.Rsp [" + routePart + " " + CruxRouteResultType.toString(resultType) + "]";
        }
    }
}
