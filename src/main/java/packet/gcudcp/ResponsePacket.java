/*
 * Base class for replies. parse reads the command byte and the response code, then builds the
 * subclass for that command, leaving the decoder at the command's payload. The response code is
 * stored as is and is judged only by isSuccessCode.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;

public abstract class ResponsePacket extends CudcpPacket {

    public abstract static class ResponseCodes {

        /**
         * Only 0x01 counts as success. Every other code, 0x00 included, is a failure.
         */
        public static boolean isSuccessCode(int responseCode) {
            return responseCode == 0x01;
        }

    }

    private final int responseCode;

    protected ResponsePacket(int packetCode, int responseCode) {
        super(packetCode);
        this.responseCode = responseCode;
    }

    public static ResponsePacket parse(Decoder decoder) throws PacketDecodingError {

        int opCode = decoder.readUnsignedByte();
        int responseCode = decoder.readUnsignedByte();

        // Code 0x00 and unknown codes throw PacketDecodingError. The two issue commands share
        // UploadIssuesRequestPacket and read no payload. The five remaining item commands share
        // ItemUploadResponsePacket.
        switch (opCode) {
            case ItemUploadResponsePacket.CMD_NONE:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
            case ItemUploadResponsePacket.CMD_USER_INFO_IN_EFFECT_REQ:
                return new UserDataInputPacket(responseCode, decoder);
            case ItemUploadResponsePacket.CMD_GET_SUPPORTED_WORKOUTS:
                return new SupportedWorkoutPacket(responseCode, decoder);
            case ItemUploadResponsePacket.CMD_UPLOAD_TO_DEVICE:
            case ItemUploadResponsePacket.CMD_DELETE_FROM_DEVICE:
                return new ItemUploadResponsePacket(opCode, responseCode, decoder);
            case ItemUploadResponsePacket.CMD_GET_UPLOAD_ISSUES:
            case ItemUploadResponsePacket.CMD_PROCESS_INTERRUPTED_UPLOADS:
                return new UploadIssuesRequestPacket(responseCode);
            case ItemUploadResponsePacket.CMD_MACHINE_CONFIG:
            case ItemUploadResponsePacket.CMD_DIMM_SETTINGS:
            case ItemUploadResponsePacket.CMD_DISPLAY_BRIGHTNESS:
                return new ItemUploadResponsePacket(opCode, responseCode, decoder);
            default:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

}
