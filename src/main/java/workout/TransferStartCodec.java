/*
 * Decodes the head unit's reply to a sample-transfer start into an immutable packet. The fields
 * are read in wire order, so the constructor's reads must follow the layout: result byte, two-byte
 * id, four-byte start, two-byte offset, then an optional partial byte.
 */
package workout;

import app.status.TransferStartResult;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Reply to starting the transfer of a workout's samples (opcode 6): result, workout id, the
 * workout's start in seconds, the time offset of the first sample and whether only part follows.
 */
public final class TransferStartCodec {

    private TransferStartCodec() {
    }

    public static class TransferStartRsp extends Packet {
        private final TransferStartResult result;
        private final int workoutId;
        private final long workoutStartMs;
        private final int timeOffset;
        private final boolean partial;

        public TransferStartRsp(Decoder decoder) {
            super(160);
            result = TransferStartResult.fromCode(decoder.readUnsignedByte());
            workoutId = decoder.readUShort();
            // Seconds are widened to milliseconds in long arithmetic, so 60 on the wire gives
            // 60000.
            workoutStartMs = decoder.readUInt32() * 1000L;
            timeOffset = decoder.readUShort();
            // The partial byte may be absent; a reply without it, or with any value other than 1,
            // counts as a full transfer.
            partial = decoder.getRemaining() > 0 && decoder.readUnsignedByte() == 1;
        }

        public TransferStartResult getResult() {
            return result;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public long getWorkoutStartMs() {
            return workoutStartMs;
        }

        public int getTimeOffset() {
            return timeOffset;
        }

        public boolean isPartial() {
            return partial;
        }

        @Override
        public String toString() {
            return "TransferStartRsp [" + result + " workout=" + workoutId + " start=" + workoutStartMs + "]";
        }
    }
}
