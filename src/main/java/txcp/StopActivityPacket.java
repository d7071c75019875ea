package txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to stopping the current activity. On success it carries, like
 * GetCurrentSummaryPacket, the format and then the summary of the activity just stopped.
 */
public class StopActivityPacket extends ResponsePacket {

    private final SessionSummary activity;

    public StopActivityPacket(ResponseCode rspCode, Decoder decoder) {
        super(122, rspCode);
        if (isSuccess() && decoder.getRemaining() > 0) {
            activity = SessionSummary.fromCurrent(decoder.readUnsignedByte(), decoder);
        } else {
            activity = null;
        }
    }

    public SessionSummary getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return "TXCPR_StopActivityPacket [activity=" + activity + ", getRspCode()=" + getResponseCode() + "]";
    }
}
