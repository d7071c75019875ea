/*
 * Decodes one workout value reported by the head unit into a packet whose timestamp and value are
 * both optional. The flag byte decides which of the two trailing fields are present, and the
 * getter for an absent field returns null.
 */
package workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

/**
 * One workout value (opcode 3): workout id, data type, average type, a flag byte (bit 0 a UTC
 * timestamp follows, bit 1 a value follows), the timestamp in seconds and the value in 1/1000.
 */
public final class WorkoutDataV1Codec {

    private WorkoutDataV1Codec() {
    }

    public static class WorkoutDataV1Packet extends Packet {
        private final int workoutId;
        private final CruxDataType dataType;
        private final CruxAvgType avgType;
        private final Integer timestampUtc;
        private final Double value;

        public WorkoutDataV1Packet(Decoder decoder) {
            super(159);
            workoutId = decoder.readUShort();
            dataType = CruxDataType.fromCode(decoder.readUShort());
            avgType = CruxAvgType.fromCode(decoder.readUnsignedByte());
            int flags = decoder.readUnsignedByte();
            // The timestamp is read before the value because it comes first on the wire when both
            // flags are set; with flags 2 alone, the value starts right after the flag byte.
            timestampUtc = (flags & 1) != 0 ? (int) decoder.readUInt32() : null;
            // Signed thousandths become a double, so -1500 gives -1.5 and 12345 gives 12.345.
            value = (flags & 2) != 0 ? decoder.readInt32() / 1000.0 : null;
        }

        public int getWorkoutId() {
            return workoutId;
        }

        public CruxDataType getDataType() {
            return dataType;
        }

        public CruxAvgType getAvgType() {
            return avgType;
        }

        public Integer getTimestampUtc() {
            return timestampUtc;
        }

        public Double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "WorkoutDataV1Packet [" + workoutId + " " + dataType + " " + avgType + "=" + value + "]";
        }
    }
}
