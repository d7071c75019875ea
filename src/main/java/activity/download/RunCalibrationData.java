/*
 * Holds the three float coefficients of a calibration curve and converts them to and from a byte
 * form. Instances come either from a PolynomialCurve or from bytes that start with type code 1
 * followed by three floats. getData writes that same layout back out. Wrong codes and decode or
 * encode failures are logged and turn into null rather than an exception.
 */
package activity.download;

import app.capability.CalibrationData;
import app.codec.ValueEncoder;
import app.collections.PolynomialCurve;
import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class RunCalibrationData implements CalibrationData {

    private static final TagLogger LOG = new TagLogger("RunCalibrationData");

    private final float mA;
    private final float mB;
    private final float mC;

    private RunCalibrationData(float a, float b, float c) {
        mA = a;
        mB = b;
        mC = c;
    }

    public static RunCalibrationData fromReading(PolynomialCurve curve) {
        // The curve's coefficients are narrowed to float, so they survive the byte form only at
        // float precision.
        return new RunCalibrationData((float) curve.getA(), (float) curve.getB(), (float) curve.getC());
    }

    /**
     * Returns null when the first unsigned byte is not 1. Any exception thrown while decoding is
     * logged along with the raw bytes and also turns into null.
     */
    static RunCalibrationData fromData(byte[] data) {
        try {
            Decoder decoder = new Decoder(data);
            int typeCode = decoder.readUnsignedByte();

            // 1 is the ground contact time code
            if (typeCode == 1) {
                float a = decoder.readFloat();
                float b = decoder.readFloat();
                float c = decoder.readFloat();
                return new RunCalibrationData(a, b, c);
            } else {
                LOG.error("fromData unexpected type code", typeCode, "only GROUND_CONTACT_TIME_CODE supported", 1);
                return null;
            }

        } catch (Exception e) {
            LOG.error("fromData", e.getMessage(), Arrays.toString(data));
            e.printStackTrace();
            return null;
        }
    }

    @Override // CalibrationData
    public byte[] getData(int typeCode) {
        // Returns null for any typeCode other than 0; the bytes it writes start with code 1, which
        // is the code fromData expects.
        if (typeCode != 0) {
            return null;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ground contact time code, then the three coefficients
            baos.write(1);
            baos.write(ValueEncoder.floatToBytes(mA));
            baos.write(ValueEncoder.floatToBytes(mB));
            baos.write(ValueEncoder.floatToBytes(mC));
            return baos.toByteArray();
        } catch (Exception e) {
            LOG.error("getData", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "RunningCalibration [mA=" + mA + ", mB=" + mB + ", mC=" + mC + "]";
    }

}
