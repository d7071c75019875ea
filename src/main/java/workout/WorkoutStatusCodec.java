/*
 * Builds the one-byte request for the head unit's workout status and decodes the replies to get
 * and set. The get reply keeps the raw state byte and the workout id. The set reply keeps a result
 * byte and serves as its own result object.
 */
package workout;

import app.status.SetWorkoutStatusResult;
import app.status.WorkoutStatus;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The head unit's workout status: asked with opcode 1, answered with its state byte (0 idle, 1
 * running, 2 paused) and the workout id; a set (opcode 2) is answered with its result.
 */
public final class WorkoutStatusCodec {

    static final int OP_GET = 1;

    private WorkoutStatusCodec() {
    }

    public static byte[] request() {
        return new byte[]{OP_GET};
    }

    public static class GetWorkoutStatusRsp extends Packet implements WorkoutStatus {
        private final int state;
        private final int workoutId;

        public GetWorkoutStatusRsp(Decoder decoder) {
            super(157);
            state = decoder.readUnsignedByte();
            // The workout id is optional on the wire; with fewer than two bytes left it becomes
            // -1, so callers must not treat -1 as a real id.
            workoutId = decoder.getRemaining() >= 2 ? decoder.readUShort() : -1;
        }

        public int getState() {
            return state;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        @Override
        public String toString() {
            return "GetWorkoutStatusRsp [state=" + state + " workout=" + workoutId + "]";
        }
    }

    public static class SetWorkoutStatusRsp extends Packet implements SetWorkoutStatusResult {
        private final int result;

        public SetWorkoutStatusRsp(Decoder decoder) {
            super(158);
            result = decoder.readUnsignedByte();
        }

        public SetWorkoutStatusResult getResult() {
            return this;
        }

        public boolean isSuccess() {
            // Only a result byte of 0 counts as success; every other code is a failure.
            return result == 0;
        }

        @Override
        public String toString() {
            return "SetWorkoutStatusRsp [result=" + result + "]";
        }
    }
}
