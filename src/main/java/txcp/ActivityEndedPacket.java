/*
 * Decodes the activity-ended event payload: a 32-bit time, then one reason byte and one state
 * byte, six bytes in all. Both codes are mapped through their enums. An unknown value in either
 * aborts decoding with an exception instead of producing a packet.
 */
package txcp;

import app.capability.RideMode;
import app.capability.SaveStatus;
import com.ralrevio.common.codecs.Decoder;
import app.time.DateValue;

/**
 * Event transmitted when the current activity ends.
 */
public class ActivityEndedPacket extends EventPacket {

    private final DateValue time;
    private final RideMode reason;
    private final SaveStatus state;

    public ActivityEndedPacket(Decoder decoder) throws PacketDecodingError {
        super(139);
        long timeRaw = decoder.readUInt32();
        final int reasonCode = decoder.readUnsignedByte();
        final int stateCode = decoder.readUnsignedByte();
        final RideMode readReason = RideMode.fromCode(reasonCode);
        final SaveStatus readState = SaveStatus.fromCode(stateCode);
        // Both lookups run before the check, and the message joins both results, so the one that
        // failed prints as null.
        if (readReason == null || readState == null) {
            throw new PacketDecodingError(readReason + " " + readState);
        }
        this.time = DateValue.fromRaw(timeRaw);
        this.reason = readReason;
        this.state = readState;
    }

    public RideMode getReason() {
        return reason;
    }

    public SaveStatus getState() {
        return state;
    }

    public DateValue getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityEndedPacket [time=" + time + " reason=" + reason + " state=" + state + "]";
    }

}
