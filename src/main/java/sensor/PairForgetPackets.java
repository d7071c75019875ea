/*
 * Decodes the head unit's reply to pairing or forgetting a sensor into a packet of type 171. The
 * fields are read in wire order: id, success, then lookup.
 */
package sensor;

import app.status.LookupResult;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Reply to pairing or forgetting a sensor (opcode 1 of 0xE023): the request id, 1 for success,
 * and whether the sensor was found.
 */
public final class PairForgetPackets {

    private PairForgetPackets() {
    }

    public static class PairForgetResponse extends Packet {
        private final int requestId;
        private final boolean success;
        private final LookupResult result;

        public PairForgetResponse(Decoder decoder) {
            super(171);
            requestId = decoder.readUnsignedByte();
            // Any byte other than 1, such as 0 or 2, reads as failure.
            success = decoder.readUnsignedByte() == 1;
            // The lookup byte may be missing; then code 0 is looked up instead of reading past the
            // end.
            LookupResult lookup = LookupResult.fromCode(decoder.getRemaining() > 0 ? decoder.readUnsignedByte() : 0);
            // An unknown code gives null from fromCode and falls back to NOT_FOUND, so getResult
            // never returns null.
            result = lookup != null ? lookup : LookupResult.NOT_FOUND;
        }

        public int getRequestId() {
            return requestId;
        }

        public boolean isSuccess() {
            return success;
        }

        public LookupResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "PairForgetResponse [id=" + requestId + " success=" + success + " " + result + "]";
        }
    }
}
