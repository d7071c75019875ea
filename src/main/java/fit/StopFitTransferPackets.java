/*
 * Builds the two-byte stop request and decodes the reply, a transfer id and a result code, into an
 * immutable packet.
 */
package fit;

import app.status.WorkoutResultCode;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Stopping a FIT transfer (opcode 2 of 0xE027): the request names the transfer, the reply
 * repeats it with the result.
 */
public final class StopFitTransferPackets {

    static final int OPCODE = 2;

    private StopFitTransferPackets() {
    }

    public static byte[] create(int transferId) {
        // The id is cast to a byte, so only its low 8 bits go out; an id of 300 is sent as 44.
        return new byte[]{OPCODE, (byte) transferId};
    }

    public static class StopFitTransferResponse extends Packet {

        private final int transferId;
        private final WorkoutResultCode result;

        public StopFitTransferResponse(Decoder decoder) {
            super(215);
            // Read as unsigned, 0 to 255, so it matches any id sent within that range.
            transferId = decoder.readUnsignedByte();
            result = WorkoutResultCode.fromCode(decoder.readUnsignedByte());
        }

        public int getTransferId() {
            return transferId;
        }

        public WorkoutResultCode getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "StopFitTransferResponse [id=" + transferId + " " + result + "]";
        }
    }
}
