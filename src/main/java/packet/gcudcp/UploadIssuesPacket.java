/*
 * Decodes the two issue events: one carries a single upload issue, the other marks the end of an
 * issue fetch. For a single issue, a leading byte is read, and the rest of the packet goes to the
 * nested UploadIssueInfo. That class decodes the fixed fields and an optional extra-info block
 * chosen by AdditionalInfoType. The issue type tells the two events apart: 0x02 for a single
 * issue, otherwise the fetch error code of the completion event. Any other event code, and any
 * unknown extra-info code, ends in PacketDecodingError.
 */
package packet.gcudcp;

import app.packet.field.IssueInfo;

import android.util.SparseArray;

import app.log.TagLogger;

import com.ralrevio.common.codecs.Decoder;

public class UploadIssuesPacket extends UploadEventPacket {

    private static class UploadIssueInfo implements IssueInfo {

        /**
         * Layout: a 2-byte version, a flags byte, a type code byte and a severity byte. Only if
         * bytes remain, one extra-info code follows, then its values. The category is derived from
         * the type code by classifyEventCode. Limits absent from the packet stay null.
         */
        public UploadIssueInfo(byte[] infoBytes) throws PacketDecodingError {
            final Decoder decoder = new Decoder(infoBytes);

            this.version = decoder.readUShort();
            this.flags = decoder.readUnsignedByte();
            this.typeCode = decoder.readUnsignedByte();
            this.category = UploadIssuesPacket.classifyEventCode(this.typeCode);
            this.severity = decoder.readUnsignedByte();
            Integer minVal = null;
            Integer maxVal = null;
            Integer minLen = null;
            Integer maxLen = null;

            // With no remaining bytes, the four limits stay null, so the extra block is optional.
            if(decoder.getRemaining() > 0) {
                int additionalInfoCode = decoder.readUnsignedByte();
                AdditionalInfoType additionalInfoType = AdditionalInfoType.fromCode(additionalInfoCode);
                // fromCode gives null for codes outside 0x00..0x06. That null becomes a decoding
                // error here rather than a NullPointerException in the switch.
                if(additionalInfoType == null) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfoCode);
                }
                switch (additionalInfoType) {
                    case NULL:
                        break;
                    case MIN_VAL:
                        // Value limits arrive as unsigned 32-bit numbers scaled by FLOAT_TO_INT.
                        // They are divided back and cast to int, so a raw 12500 becomes 12. The
                        // length limits below are 2-byte values used unscaled.
                        minVal = (int)(decoder.readUInt32() / AdditionalInfoType.FLOAT_TO_INT);
                        break;
                    case MAX_VAL:
                        maxVal = (int)(decoder.readUInt32() / AdditionalInfoType.FLOAT_TO_INT);
                        break;
                    case VAL_RANGE:
                        minVal = (int)(decoder.readUInt32() / AdditionalInfoType.FLOAT_TO_INT);
                        maxVal = (int)(decoder.readUInt32() / AdditionalInfoType.FLOAT_TO_INT);
                        break;
                    case MIN_LEN:
                        minLen = decoder.readUShort();
                        break;
                    case MAX_LEN:
                        maxLen = decoder.readUShort();
                        break;
                    case LEN_RANGE:
                        minLen = decoder.readUShort();
                        maxLen = decoder.readUShort();
                        break;
                }
            }

            this.minValue = minVal;
            this.maxValue = maxVal;
            this.minLength = minLen;
            this.maxLength = maxLen;
        }

        private final int version;
        private final int flags;
        private final int typeCode;
        private final int category;
        private final int severity;
        private final Integer minValue;
        private final Integer maxValue;
        private final Integer minLength;
        private final Integer maxLength;

    }

    /**
     * Maps a type code to a category from 0 to 3. Code 0x00 gives 0, 0x01 and 0x02 give 1, and
     * 0x0b to 0x0d give 2. The ranges 0x15-0x18, 0x1F-0x28 and 0x33-0x35 give 3. Any other code is
     * reported through assertFailed and classed as 0.
     */
    private static int classifyEventCode(int eventCode) {
        switch (eventCode) {
            case UploadEventPacket.CMD_NONE:
                return 0;
            case CMD_USER_INFO_IN_EFFECT:
            case 0x02:
                return 1;
            case CMD_ITEM_UPLOAD_ERROR:
            case CMD_PROCESSING_FINISHED:
            case CMD_ITEM_PROCESSING_PROGRESS:
                return 2;
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
                return 3;
            case 0x1F:
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
            case 0x26:
            case 0x27:
            case 0x28:
                return 3;
            case 0x33:
            case 0x34:
            case 0x35:
                return 3;
            default:
                TagLogger.assertFailed(eventCode);
                return 0;
        }
    }

    private static final int PACKET_TYPE = 0xcd;

    public static enum AdditionalInfoType {

        NULL(0x00),
        MIN_VAL(0x01),
        MAX_VAL(0x02),
        VAL_RANGE(0x03),
        MIN_LEN(0x04),
        MAX_LEN(0x05),
        LEN_RANGE(0x06),;

        private int code;
        private final static int FLOAT_TO_INT = 1000;

        private AdditionalInfoType(int code) {
            this.code = code;
        }

        /**
         * Built once in the static block. A duplicate code among the constants fails class
         * initialisation with AssertionError, so each code maps to exactly one constant.
         */
        private static SparseArray<AdditionalInfoType> codeLookup = new SparseArray<>();

        static {
            for (AdditionalInfoType t : AdditionalInfoType.values()) {
                if (codeLookup.indexOfKey(t.code) >= 0) {
                    throw new AssertionError("Non unique code " + t.code);
                }
                codeLookup.put(t.code, t);
            }
        }

        /**
         * Returns null for any code not among the constants, as SparseArray.get does for a missing
         * key.
         */
        public static AdditionalInfoType fromCode(int code) {
            return codeLookup.get(code);
        }
    }

    public UploadIssuesPacket(Decoder decoder, int uploaderEventCode) throws PacketDecodingError {
        super(PACKET_TYPE);

        this.eventCode = uploaderEventCode;

        // Rejects event codes that belong to the other event classes. Unknown codes pass here but
        // fail below, because no issue type gets set for them.
        switch (uploaderEventCode) {
            case CMD_ISSUE_FETCHING_COMPLETE:
            case CMD_ISSUE_FETCHED:
            default:
                break;
            case CMD_NONE:
            case CMD_USER_INFO_IN_EFFECT:
            case CMD_ITEM_UPLOAD_ERROR:
            case CMD_PROCESSING_FINISHED:
            case CMD_ITEM_PROCESSING_PROGRESS:
                throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + uploaderEventCode);
        }

        Integer uploadIssuesPacketType = null;
        int errorCode = -1;
        UploadIssueInfo uploadIssueInfo = null;

        switch (uploaderEventCode) {
            case CMD_ISSUE_FETCHED: // A single upload issue
                errorCode = decoder.readUnsignedByte();
                byte[] remainingBytes = decoder.readRemainingBytes();
                // readRemainingBytes takes everything left, so the issue info must be the last
                // field of the packet.
                uploadIssueInfo = new UploadIssueInfo(remainingBytes);
                uploadIssuesPacketType = 0x02;
                break;
            case CMD_ISSUE_FETCHING_COMPLETE: // The issue fetch is complete; the fetch error code is the packet type
                final int fetchErrorCode = decoder.readUnsignedByte();
                uploadIssuesPacketType = fetchErrorCode;
                // Type 0x02 is reserved for the single-issue case. A completion event carrying
                // fetch error code 0x02 is refused to keep the two cases apart.
                if(fetchErrorCode == 0x02) {
                    throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + fetchErrorCode);
                }
                break;
            default:
                break;
        }

        // Only 0x29 and 0x2a set the issue type, so every other code that got past the first
        // switch ends here.
        if(uploadIssuesPacketType == null) {
            throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid UploadIssuesPacketTypeEnum");
        }

        this.fetchErrorCount = errorCode;
        this.issueType = uploadIssuesPacketType;
        this.issueInfo = uploadIssueInfo;
    }

    private final int eventCode;
    private final int issueType;
    private final int fetchErrorCount;
    private final IssueInfo issueInfo;

    public int getIssueType() {
        return issueType;
    }

    public IssueInfo getIssueInfo() { return issueInfo; }

    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket []";
    }

}
