/*
 * Decodes event packets after CudcpPacket.parse has consumed the 0xFD lead byte. The next unsigned
 * byte is the event code, and each known code goes to one subclass constructor, which reads the
 * rest. Code 0x00 is rejected with PacketDecodingError, while an unknown code throws
 * AssertionError rather than a decoding error.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

import app.log.TagLogger;

public abstract class UploadEventPacket extends CudcpPacket {

    protected static final int CMD_NONE = 0x00;
    protected static final int CMD_USER_INFO_IN_EFFECT = 0x01;
    protected static final int CMD_ITEM_UPLOAD_ERROR = 0x0b;
    protected static final int CMD_PROCESSING_FINISHED = 0x0c;
    protected static final int CMD_ITEM_PROCESSING_PROGRESS = 0x0d;

    protected static final int CMD_ISSUE_FETCHED = 0x29;
    protected static final int CMD_ISSUE_FETCHING_COMPLETE = 0x2a;

    public abstract static class UploadEventNames {

        /**
         * Gives a readable label for each event code. An unknown code is reported through
         * TagLogger.assertFailed and gets an empty string.
         */
        public static String getEventName(int eventCode) {
            switch (eventCode) {
                case CMD_NONE:
                    return "NONE";
                case CMD_USER_INFO_IN_EFFECT:
                    return "USER_INFO_IN_EFFECT_EVENT";
                case CMD_ITEM_UPLOAD_ERROR:
                    return "UPLOAD_ERROR";
                case CMD_PROCESSING_FINISHED:
                    return "UPLOAD_PROCESSING_FINISHED";
                case CMD_ITEM_PROCESSING_PROGRESS:
                    return "UPLOAD_ITEM_PROCESSING_PROGRESS";
                case CMD_ISSUE_FETCHED:
                    return "UPLOAD_ISSUE_FETCHED";
                case CMD_ISSUE_FETCHING_COMPLETE:
                    return "UPLOAD_ISSUE_FETCHING_COMPLETE";
                default:
                    TagLogger.assertFailed(eventCode);
                    return "";
            }
        }
    }

    protected UploadEventPacket(int packetCode) {
        super(packetCode);
    }

    public static UploadEventPacket parse(Decoder decoder) throws PacketDecodingError {
        final int uploaderEventCode = decoder.readUnsignedByte();

        switch (uploaderEventCode) {
            case CMD_NONE:
                throw new PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + uploaderEventCode);
            case CMD_USER_INFO_IN_EFFECT:
                return new UserInfoInEffectPacket(decoder);
            case CMD_ITEM_UPLOAD_ERROR:
            case CMD_PROCESSING_FINISHED:
            case CMD_ITEM_PROCESSING_PROGRESS:
                return new UploadStatusPacket(decoder, uploaderEventCode);
            case CMD_ISSUE_FETCHED:
            case CMD_ISSUE_FETCHING_COMPLETE:
                return new UploadIssuesPacket(decoder, uploaderEventCode);
            default:
                // Only codes without a case reach here, so getEventName also takes its
                // unknown-code branch and reports through assertFailed before the AssertionError
                // is built.
                throw new AssertionError(UploadEventNames.getEventName(uploaderEventCode));
        }
    }
}
