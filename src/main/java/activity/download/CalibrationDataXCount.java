/*
 * Holds the settings of a repetition-counting calibration and converts them to and from two byte
 * parts. getData builds part 0 and part 1. Part 0 holds a flag byte, axis, orientation, filter
 * frequency, cutoff, crossings and four limits. Part 1 holds the format revision and exercise
 * type. parse reads the same layout back and consults the extended flags only when bit 0x80 of the
 * first byte is set. Because getData always sets that bit, parsing its own output takes the
 * exercise type from part 1. equals and hashCode compare every field except tag.
 */
package activity.download;

import app.capability.CalibrationData;
import app.codec.ValueEncoder;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class CalibrationDataXCount implements CalibrationData {
    private static final TagLogger LOG = new TagLogger("CalibrationDataXCount");

    /**
     * Label used only by toString; parse always passes "fromData", and equals and hashCode ignore
     * it.
     */
    private final String tag;
    private final int crossingsPerCount;
    private final int minRepetitionDuration;
    private final int maxRepetitionDuration;
    private final int minAccelerationRange;
    private final int maxAccelerationRange;
    /**
     * Always 1 here and written as the first byte of part 1. It counts toward equality, though
     * parse discards the format byte it reads.
     */
    private final int formatRevision;

    private final int axis;
    private final int exerciseType;
    private final int sensorOrientation;
    private final int filterFrequency;
    private final int cutoff;
    private final boolean asymmetric;

    CalibrationDataXCount(String tag, int axis, int exerciseType, int sensorOrientation, int filterFrequency, int cutoff,
                          int crossingsPerCount,
                          boolean asymmetric, int minRepetitionDuration,
                          int maxRepetitionDuration, int minAccelerationRange, int maxAccelerationRange) {
        this.tag = tag;
        this.axis = axis;
        this.exerciseType = exerciseType;
        this.sensorOrientation = sensorOrientation;
        this.filterFrequency = filterFrequency;
        this.cutoff = cutoff;
        this.crossingsPerCount = crossingsPerCount;
        this.asymmetric = asymmetric;
        this.minRepetitionDuration = minRepetitionDuration;
        this.maxRepetitionDuration = maxRepetitionDuration;
        this.minAccelerationRange = minAccelerationRange;
        this.maxAccelerationRange = maxAccelerationRange;

        this.formatRevision = 1;
    }

    @Override
    public byte[] getData(int index) {
        try {
            if (index == 0) {
                ByteArrayOutputStream rv = new ByteArrayOutputStream();
                // Flag byte: bit 1 for asymmetric, bit 0 when exerciseType is 1, and bit 7 always
                // set to announce part 1. Example: asymmetric with exerciseType 1 gives 2|1|0x80 =
                // 0x83; symmetric with exerciseType 2 gives 0x80.
                int temp = ((asymmetric ? 2 : 0) | (exerciseType == 1 ? 1 : 0)) | 0x80;

                // write(int) keeps only the low 8 bits, so axis, orientation, filter frequency and
                // crossings must fit in one byte. The field order here must match the read order
                // in parse.
                rv.write(temp);
                rv.write(axis);
                rv.write(sensorOrientation);
                rv.write(filterFrequency);
                // Cutoff goes through the signed 16-bit encoder and the four limits through the
                // unsigned one, matching readShort and readUShort in parse.
                rv.write(ValueEncoder.checkedInt16ToBytes(cutoff));
                rv.write(crossingsPerCount);
                rv.write(ValueEncoder.checkedUint16ToBytes(minRepetitionDuration));
                rv.write(ValueEncoder.checkedUint16ToBytes(maxRepetitionDuration));
                rv.write(ValueEncoder.checkedUint16ToBytes(minAccelerationRange));
                rv.write(ValueEncoder.checkedUint16ToBytes(maxAccelerationRange));

                return rv.toByteArray();
            } else if (index == 1) {
                ByteArrayOutputStream rv = new ByteArrayOutputStream();
                rv.write(formatRevision);
                rv.write(exerciseType);

                return rv.toByteArray();
            } else {
                // Only parts 0 and 1 exist; any other index is treated as a programming error.
                throw new AssertionError("Invalid part " + index);
            }
        } catch (IOException e) {
            // An in-memory stream does not fail in practice, so the checked exception declared by
            // write(byte[]) becomes an AssertionError.
            throw new AssertionError(e.getMessage());
        }
    }

    static CalibrationDataXCount parse(byte[] flags, byte[] extendedFlags) {

        Decoder flagsDecoder = new Decoder(flags);

        int val = flagsDecoder.readUnsignedByte();

        // Bit 0 picks the default sensor type: 1 when set, 2 when clear. This value stands when
        // there are no usable extended flags.
        boolean xcount = (val & 0x01) != 0;
        boolean asymmetric = (val & 0x02) != 0;
        boolean hasEx = (val & 0x80) != 0;

        int sensorType = xcount ? 1 : 2;

        int axis = flagsDecoder.readUnsignedByte();
        int sensorOrientation = flagsDecoder.readUnsignedByte();
        int filterFrequency = flagsDecoder.readUnsignedByte();
        int cutoff = flagsDecoder.readShort();
        int crossingsPerCount = flagsDecoder.readUnsignedByte();
        int minRepetitionDuration = flagsDecoder.readUShort();
        int maxRepetitionDuration = flagsDecoder.readUShort();
        int minAccelerationRange = flagsDecoder.readUShort();
        int maxAccelerationRange = flagsDecoder.readUShort();

        // Extended flags are read only when bit 7 is set, and each byte only if present. An empty
        // or one-byte array therefore keeps the type taken from bit 0.
        if (hasEx) {
            Decoder exFlagsDecoder = new Decoder(extendedFlags);
            if (exFlagsDecoder.getRemaining() > 0) {
                exFlagsDecoder.readUnsignedByte(); // format
            }

            if (exFlagsDecoder.getRemaining() > 0) {
                sensorType = exFlagsDecoder.readUnsignedByte(); // sensor type
            }
        }

        // The decoded sensor type fills the exerciseType slot, so getData writes it back both as
        // bit 0 (when it is 1) and as the second byte of part 1.
        return new CalibrationDataXCount("fromData",
                axis,
                sensorType,
                sensorOrientation,
                filterFrequency,
                cutoff,
                crossingsPerCount,
                asymmetric,
                minRepetitionDuration,
                maxRepetitionDuration,
                minAccelerationRange,
                maxAccelerationRange);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false; tag is left out,
        // matching equals.
        result = prime * result + (asymmetric ? 1231 : 1237);
        result = prime * result + axis;
        result = prime * result + crossingsPerCount;
        result = prime * result + cutoff;
        result = prime * result + exerciseType;
        result = prime * result + filterFrequency;
        result = prime * result + formatRevision;
        result = prime * result + maxAccelerationRange;
        result = prime * result + maxRepetitionDuration;
        result = prime * result + minAccelerationRange;
        result = prime * result + minRepetitionDuration;
        result = prime * result + sensorOrientation;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CalibrationDataXCount other = (CalibrationDataXCount) obj;
        if (asymmetric != other.asymmetric)
            return false;
        if (axis != other.axis)
            return false;
        if (crossingsPerCount != other.crossingsPerCount)
            return false;
        if (cutoff != other.cutoff)
            return false;
        if (exerciseType != other.exerciseType)
            return false;
        if (filterFrequency != other.filterFrequency)
            return false;
        if (formatRevision != other.formatRevision)
            return false;
        if (maxAccelerationRange != other.maxAccelerationRange)
            return false;
        if (maxRepetitionDuration != other.maxRepetitionDuration)
            return false;
        if (minAccelerationRange != other.minAccelerationRange)
            return false;
        if (minRepetitionDuration != other.minRepetitionDuration)
            return false;
        if (sensorOrientation != other.sensorOrientation)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CalibrationDataXCount [tag=" + tag + ", axis=" + axis +
                ", exerciseType=" + exerciseType +
                ", sensorOrientation=" + sensorOrientation + ", filterFrequency=" + filterFrequency +
                ", cutoff=" + cutoff + ", crossingsPerCount=" + crossingsPerCount +
                ", asymmetric=" + asymmetric + ", minRepetitionDuration=" +
                minRepetitionDuration + ", maxRepetitionDuration=" + maxRepetitionDuration +
                ", minAccelerationRange=" + minAccelerationRange +
                ", maxAccelerationRange=" + maxAccelerationRange + ", formatRevision=" + formatRevision +
                "]";
    }
}
