/*
 * Parses a session summary from the decoder in one of three layouts. fromSummary accepts format 0
 * and fromCurrent accepts formats 0 and 1. Each picks a SummaryKind for the private constructor,
 * and both return null instead of throwing when a format is unknown or decoding fails. All layouts
 * share a ten-byte prefix: start time, duration, a skipped 16-bit field and the activity type. Two
 * of the layouts add heart rate and motion count.
 */
package txcp;

import app.capability.ActivityType;
import app.capability.ActivitySummary;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import app.units.CadenceValue;
import app.time.DateValue;
import app.time.TimeUtils;

public class SessionSummary implements ActivitySummary {

    private final DateValue startTime;

    private final TimeUtils duration;

    private final ActivityType activityType;

    private final CadenceValue avgHeartrate;

    private final int motionCount;

    private enum SummaryKind {
        SESSION_SUMMARY_0, CURRENT_SESSION_0, CURRENT_SESSION_1
    }

    public static SessionSummary fromSummary(int format, Decoder decoder) {
        switch (format) {
        case 0:
            try {
                return new SessionSummary(SummaryKind.SESSION_SUMMARY_0, decoder);
            } catch (Packet.PacketDecodingError ex) {
                ex.printStackTrace();
                return null;
            }
        default:
            // Unlike fromCurrent, an unknown format here goes through assertFailed before
            // returning null.
            TagLogger.assertFailed("Unexpected session summary format " + format);
            return null;
        }
    }

    public static SessionSummary fromCurrent(int format, Decoder decoder) {
        switch (format) {
        case 0:
            try {
                return new SessionSummary(SummaryKind.CURRENT_SESSION_0, decoder);
            } catch (Packet.PacketDecodingError ex) {
                ex.printStackTrace();
                return null;
            }
        case 1:
            try {
                return new SessionSummary(SummaryKind.CURRENT_SESSION_1, decoder);
            } catch (Packet.PacketDecodingError ex) {
                ex.printStackTrace();
                return null;
            }
        default:
            return null;
        }
    }

    /**
     * Fields are read in wire order, so reordering these reads would misalign every later field.
     */
    private SessionSummary(SummaryKind kind, Decoder decoder) throws Packet.PacketDecodingError {
        this.startTime = DateValue.fromRaw(decoder.readUInt32());
        this.duration = TimeUtils.fromRaw(decoder.readInt24());
        // field not used here, skipped
        decoder.readUShort();
        final int activityTypeCode = decoder.readUnsignedByte();
        final ActivityType readActivityType = ActivityType.fromCode(activityTypeCode);
        // An unknown activity type code falls back to RUNNING instead of failing the whole
        // summary.
        this.activityType = (readActivityType == null) ? ActivityType.RUNNING : readActivityType;
        switch (kind) {
        // These two kinds add one heart-rate byte, taken as a per-minute value, and a 24-bit
        // motion count, making 14 bytes in all. CURRENT_SESSION_0 stops at ten bytes and marks
        // both fields absent with null and -1.
        case CURRENT_SESSION_1:
        case SESSION_SUMMARY_0:
            this.avgHeartrate = CadenceValue.fromPerMinute(decoder.readUnsignedByte());
            this.motionCount = decoder.readInt24();
            break;
        case CURRENT_SESSION_0:
            this.avgHeartrate = null;
            this.motionCount = -1;
            break;
        default:
            throw new Packet.PacketDecodingError("Unexpected enum constant " + kind);
        }
    }

    @Override
    public DateValue getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [activityType=" + activityType + ", startTime=" + startTime + ", duration="
                + duration + ", avgHeartrate=" + avgHeartrate + ", motionCount=" + motionCount + "]";
    }

}
