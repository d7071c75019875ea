/*
 * Decodes one variable-length measurement record into a read-only map from DataField to a typed
 * value, plus start and stop flags. A leading flag byte says which of four further flag bytes
 * follow. The unpacked bits then decide which fields are present, and those fields are read in a
 * fixed order. A second constructor merges two decoded packets so values build up across records.
 */
package app.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.packet.field.DataField;
import app.packet.field.MeasurementPacketSource;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import app.units.Angle;
import app.units.CadenceValue;
import app.units.Distance;
import app.units.Energy;
import app.units.EnergyUnit;
import app.units.Power;
import app.units.LinearSpeed;
import app.time.TimeUtils;
import app.units.Torque;

public class MeasurementPacket extends Packet implements MeasurementPacketSource {
    /**
     * Holds only fields that were present; an absent field has no key at all rather than a null or
     * zero value.
     */
    private final Map<DataField, Object> values;

    private final boolean stopped;

    private final boolean started;

    /**
     * Right must be non-null; left may be null. Right's entries overwrite left's for the same
     * field, so a field seen only in left survives. For example, left with SPEED and POWER merged
     * with right holding POWER keeps left's SPEED and takes right's POWER. Start and stop come
     * from right alone.
     */
    public MeasurementPacket(MeasurementPacket left, MeasurementPacket right) {
        super(173);

        final EnumMap<DataField, Object> combined = new EnumMap<DataField, Object>(DataField.class);
        if (left != null)
            combined.putAll(left.values);
        combined.putAll(right.values);
        this.values = Collections.unmodifiableMap(combined);

        this.started = right.isStarted();

        this.stopped = right.isStopped();
    }

    /**
     * Returns null when the field was not present. The runtime type depends on the field, such as
     * TimeUtils for workout times, Integer for heart rate, Double for resistance, or unit objects
     * like LinearSpeed and Power.
     */
    public Object getValue(DataField field) {
        return values.get(field);
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public String toString() {
        return "GCMeasurementPacket []";
    }

    @SuppressWarnings("Duplicates")
    public MeasurementPacket(Decoder decoder) {
        super(173);

        final EnumMap<DataField, Object> values = new EnumMap<DataField, Object>(DataField.class);
        // Index 0 is always read. Indexes 1 to 4 stay zero unless the matching low bit of the
        // first byte announces them. For example, a first byte of 0x03 reads two more bytes into
        // indexes 1 and 2 and leaves 3 and 4 at zero.
        final byte[] flagBytes = new byte[5];

        flagBytes[0] = (byte) decoder.readUnsignedByte();

        if ((flagBytes[0] & 1) > 0) flagBytes[1] = (byte) decoder.readUnsignedByte();
        if ((flagBytes[0] & 2) > 0) flagBytes[2] = (byte) decoder.readUnsignedByte();
        if ((flagBytes[0] & 4) > 0) flagBytes[3] = (byte) decoder.readUnsignedByte();
        if ((flagBytes[0] & 8) > 0) flagBytes[4] = (byte) decoder.readUnsignedByte();

        // The bits with values 16 and 32 of the first byte carry the start and stop markers, apart
        // from any field data.
        started = (flagBytes[0] & 16) == 16;
        stopped = (flagBytes[0] & 32) == 32;

        // Flags 6 to 26 select the fields. Each present field is read straight from the decoder in
        // the order of the blocks below, so reordering them would misread every later field.
        final boolean[] flags = Decoder.unpackBits(flagBytes);

        boolean hasElapsedWorkoutTime = flags[6];
        boolean hasRemainingWorkoutTime = flags[7];
        boolean hasHeartrate = flags[8];
        boolean hasLevelIntensity = flags[9];
        boolean hasResistance = flags[10];
        boolean hasSpeed = flags[11];
        boolean hasCadence = flags[12];
        boolean hasMovements = flags[13];
        boolean hasHorizontalDistance = flags[14];
        boolean hasVerticalDistance = flags[15];
        boolean hasVerticalDistanceNegative = flags[16];
        boolean hasEnergy = flags[17];
        boolean hasEnergyRate = flags[18];
        boolean hasMets = flags[19];
        boolean hasPower = flags[20];
        boolean hasTorque = flags[21];
        boolean hasGear = flags[22];
        boolean hasGrade = flags[23];
        boolean hasAngle = flags[24];
        boolean hasFloorRate = flags[25];
        boolean hasFloors = flags[26];

        if (hasElapsedWorkoutTime) {
            TimeUtils elapsedWorkoutTime = TimeUtils.fromSeconds(decoder.readShort());
            values.put(DataField.ELAPSED_WORKOUT_TIME, elapsedWorkoutTime);
        }

        if (hasRemainingWorkoutTime) {
            TimeUtils remainingWorkoutTime = TimeUtils.fromSeconds(decoder.readShort());
            values.put(DataField.REMAINING_WORKOUT_TIME, remainingWorkoutTime);
        }

        if (hasHeartrate) {
            int heartrateBpm = decoder.readUnsignedByte();
            values.put(DataField.HEARTRATE_BPM, heartrateBpm);
        }

        if (hasLevelIntensity) {
            int levelIntensity = decoder.readUnsignedByte();
            values.put(DataField.LEVEL_INTENSITY, levelIntensity);
        }

        if (hasResistance) {
            // Raw value is in tenths, so 125 becomes 12.5.
            double resistance = decoder.readShort() / 10.0;
            values.put(DataField.RESISTANCE, resistance);
        }

        if (hasSpeed) {
            // Raw value is in hundredths of km/h, so 2550 becomes 25.5 km/h.
            LinearSpeed speed = LinearSpeed.fromKph(decoder.readShort() / 100.0);
            values.put(DataField.SPEED, speed);
        }

        if (hasCadence) {
            CadenceValue cadence = CadenceValue.fromPerMinute(decoder.readShort() / 10.0);
            values.put(DataField.CADENCE, cadence);
        }

        if (hasMovements) {
            int movements = decoder.readShort();
            values.put(DataField.MOVEMENTS, movements);
        }

        if (hasHorizontalDistance) {
            // Three bytes taken as whole meters with no scaling, unlike the vertical distances
            // below, which are in tenths of a meter.
            Distance horizontalDistance = Distance.fromMeters(decoder.readInt24());
            values.put(DataField.HORIZONTAL_DISTANCE, horizontalDistance);
        }

        if (hasVerticalDistance) {
            Distance distance = Distance.fromMeters(decoder.readShort() / 10.0);
            values.put(DataField.VERTICAL_DISTANCE, distance);
        }

        if (hasVerticalDistanceNegative) {
            Distance distance = Distance.fromMeters(decoder.readShort() / 10.0);
            values.put(DataField.VERTICAL_DISTANCE_NEGATIVE, distance);
        }

        if (hasEnergy) {
            Energy energy = Energy.from(EnergyUnit.fromKcal(decoder.readShort()));
            values.put(DataField.ENERGY, energy);
        }

        if (hasEnergyRate) {
            CadenceValue energyRate = CadenceValue.fromPerHour(decoder.readShort());
            values.put(DataField.ENERGY_RATE, energyRate);
        }

        if (hasMets) {
            // Unsigned byte in tenths, so 35 gives 3.5.
            double mets = decoder.readUnsignedByte() / 10.0;
            values.put(DataField.METS, mets);
        }

        if (hasPower) {
            Power power = Power.fromWatts(decoder.readShort());
            values.put(DataField.POWER, power);
        }

        if (hasTorque) {
            Torque torque = Torque.fromNewtonMeters(decoder.readShort() / 10.0);
            values.put(DataField.TORQUE, torque);
        }

        if (hasGear) {
            int gear = decoder.readUnsignedByte();
            values.put(DataField.GEAR, gear);
        }

        if (hasGrade) {
            Angle grade = Angle.fromGradePercent(decoder.readShort() / 10.0);
            values.put(DataField.GRADE, grade);
        }

        if (hasAngle) {
            // Hundredths of a degree, whereas grade above uses tenths of a percent.
            Angle angle = Angle.fromDegrees(decoder.readShort() / 100.0);
            values.put(DataField.ANGLE, angle);
        }

        if (hasFloorRate) {
            CadenceValue floorRate = CadenceValue.fromPerMinute(decoder.readShort() / 100.0);
            values.put(DataField.FLOOR_RATE, floorRate);
        }

        if (hasFloors) {
            double floors = decoder.readShort() / 100.0;
            values.put(DataField.FLOORS, floors);
        }

        // The read-only wrapper lets the merging constructor copy from this map knowing neither
        // packet can change it afterwards.
        this.values = Collections.unmodifiableMap(values);
    }
}
