/*
 * Builds the request that stops a workout's sample transfer and decodes the head unit's reply. The
 * request is three bytes the caller sends. The reply packet reads the workout id back, followed by
 * a one-byte result code mapped through TransferStopResult.
 */
package workout;

import app.status.TransferStopResult;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Stopping a sample transfer (opcode 8): the request names the workout, the reply repeats it with
 * the result.
 */
public final class StopTransferCodec {

    static final int OPCODE = 8;

    private StopTransferCodec() {
    }

    public static byte[] request(int workoutId) {
        // The id goes low byte first, and only its low 16 bits are sent; for example, id 0x0102
        // gives {8, 0x02, 0x01}.
        return new byte[]{OPCODE, (byte) workoutId, (byte) (workoutId >> 8)};
    }

    public static class StopTransferRsp extends Packet {
        private final int workoutId;
        private final TransferStopResult result;

        public StopTransferRsp(Decoder decoder) {
            super(161);
            workoutId = decoder.readUShort();
            result = TransferStopResult.fromCode(decoder.readUnsignedByte());
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public TransferStopResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "StopTransferRsp [workout=" + workoutId + " " + result + "]";
        }
    }
}
