/*
 * Decodes the three upload-status events: upload error, processing finished and processing
 * progress. Each event reads its own byte or bytes after the event code. Values that a given event
 * does not carry stay at -1, except the item count, which stays at 0.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

public class UploadStatusPacket extends UploadEventPacket {

    private static final int PACKET_TYPE = 0xcc;

    private final int opCode;
    private final int itemCount;
    private final int successCount;
    private final int failureCount;
    private final int progress;

    public UploadStatusPacket(Decoder decoder, int uploaderEventCode) throws PacketDecodingError {
        super(PACKET_TYPE);

        this.opCode = uploaderEventCode;

        // Rejects codes that belong to the other event classes. An unknown code passes, reads no
        // payload and leaves all counts at their defaults.
        switch (uploaderEventCode) {
            case CMD_PROCESSING_FINISHED:
            case CMD_ITEM_PROCESSING_PROGRESS:
            case CMD_ITEM_UPLOAD_ERROR:
            default:
                break;
            case CMD_NONE:
            case CMD_USER_INFO_IN_EFFECT:
            case CMD_ISSUE_FETCHED:
            case CMD_ISSUE_FETCHING_COMPLETE:
                throw new PacketDecodingError("GCUDCPE_ItemUploadPacket unexpected opCode " + uploaderEventCode);
        }

        int itemCount = 0;
        int successCount = -1;
        int failureCount = -1;
        int progress = -1;

        // The error event reads one item-count byte, the finished event reads the success count
        // then the failure count, and the progress event reads one progress byte.
        switch (uploaderEventCode) {
            case CMD_ITEM_UPLOAD_ERROR:
                itemCount = decoder.readUnsignedByte();
                break;
            case CMD_PROCESSING_FINISHED:
                successCount = decoder.readUnsignedByte();
                failureCount = decoder.readUnsignedByte();
                break;
            case CMD_ITEM_PROCESSING_PROGRESS:
                progress = decoder.readUnsignedByte();
                break;
        }

        this.itemCount = itemCount;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.progress = progress;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "GCUDCPE_ItemUploadPacket []";
    }

}
