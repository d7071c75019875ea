/*
 * Decodes the activity-started event: a format byte selects the summary layout, and
 * SessionSummary.fromCurrent parses the rest.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class ActivityStartedPacket extends EventPacket {

    private final int format;
    private final SessionSummary summary;

    public ActivityStartedPacket(Decoder decoder) throws PacketDecodingError {
        super(138);
        this.format = decoder.readUnsignedByte();
        SessionSummary readSummary = SessionSummary.fromCurrent(format, decoder);
        // fromCurrent returns null for formats other than 0 and 1, or when the summary fails to
        // decode; either case becomes a decoding error here.
        if (readSummary == null) {
            throw new PacketDecodingError("Invalid TXCP_Summary");
        }
        this.summary = readSummary;
    }

    public SessionSummary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPE_ActivityStartedPacket [format=" + format + ", summary=" + summary + "]";
    }

}
