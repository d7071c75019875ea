/*
 * Turns a Cycling Power Control Point response into one of three message types, chosen by the
 * request opcode. decode reads the response code, then the opcode, then the result byte, in that
 * order, and only then any parameter. Each message keeps the result byte, so isSuccess and
 * toString work the same for all of them.
 */
package powercontrol;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.log.LogHelper;
import crank.GetCrankLengthMessage;
import crank.ManualZeroMessage;
import crank.SetCrankLengthMessage;

/**
 * Cycling Power Control Point (0x2A66) response: the response code 0x20, the request opcode, the
 * result (1 is success) and the parameters of the request's answer.
 */
public abstract class CyclingPowerControlPointPacket extends Packet {

    private static final String TAG = "CyclingPowerControlPointPacket";

    private static final int RESPONSE_CODE = 0x20;

    public static final int SET_CRANK_LENGTH = 0x04;
    public static final int REQUEST_CRANK_LENGTH = 0x05;
    public static final int START_OFFSET_COMPENSATION = 0x0C;

    private final int result;

    protected CyclingPowerControlPointPacket(int type, int result) {
        super(type);
        this.result = result;
    }

    /**
     * Returns null for anything but a response to a known request.
     */
    public static CyclingPowerControlPointPacket decode(Decoder decoder) {
        // Anything but 0x20 here is logged and yields null before any further byte is read.
        final int responseCode = decoder.readUnsignedByte();
        if (responseCode != RESPONSE_CODE) {
            LogHelper.error2(TAG, "decode unexpected response code", responseCode);
            return null;
        }
        final int requestOpcode = decoder.readUnsignedByte();
        final int result = decoder.readUnsignedByte();
        // Only result 1 counts as success, and only on success is the parameter present.
        final boolean success = result == 1;
        switch (requestOpcode) {
            case SET_CRANK_LENGTH:
                return new SetCrankLengthMessage(result);
            case REQUEST_CRANK_LENGTH:
                // For bytes 20 05 01 followed by two length bytes, the length is read unsigned. On
                // any failed result the length is 0 and nothing more is read.
                return new GetCrankLengthMessage(result, success ? decoder.readUShort() : 0);
            case START_OFFSET_COMPENSATION:
                // The offset is read as a signed 16-bit value, so negative offsets keep their
                // sign. It is 0 on failure.
                return new ManualZeroMessage(result, success ? decoder.readShort() : 0);
            default:
                // An unknown opcode is logged with its value, and null is returned, as for a bad
                // response code.
                LogHelper.error2(TAG, "decode unexpected request opcode", requestOpcode);
                return null;
        }
    }

    public boolean isSuccess() {
        return result == 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [result=" + result + "]";
    }
}
