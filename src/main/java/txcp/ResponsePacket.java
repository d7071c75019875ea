/*
 * Base and dispatcher for replies to commands sent to the device. After TxcpPacket consumes the
 * 0xFE type byte, decodeResponse reads the request code being answered and a status byte. It then
 * hands the status and the same decoder to the class for that request, which reads the rest of the
 * payload. Each subclass stores the status through this constructor, and several use isSuccess to
 * decide which payload fields to read.
 */
package txcp;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class ResponsePacket extends TxcpPacket {

    private static final TagLogger log = new TagLogger("TXCPR_Packet");

    /**
     * Status values as sent on the wire, 0x01 to 0x05; fromCode returns null for any other byte.
     */
    public enum ResponseCode {
        Success(0x01),
        OpCodeNotSupported(0x02),
        InvalidParameter(0x03),
        OperationFailed(0x04),
        BusyPerformingOperation(0x05);

        public static final ResponseCode[] ALL = ResponseCode.values();

        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public static ResponseCode fromCode(int code) {
            for (ResponseCode t : ALL) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }

        public boolean isSuccess() {
            return this == Success;
        }
    }

    private final ResponseCode rspCode;

    protected ResponsePacket(int code, ResponseCode rspCode) {
        super(code);
        this.rspCode = rspCode;
    }

    public static ResponsePacket decodeResponse(Decoder decoder) throws PacketDecodingError {
        final int requestCode = decoder.readUnsignedByte();
        final int rspCodeAsInt = decoder.readUnsignedByte();

        final ResponseCode rspCode = ResponseCode.fromCode(rspCodeAsInt);

        // An unknown status stops decoding before the request code is looked up, so the payload
        // stays unread.
        if (rspCode == null) {
            log.error("create invalid rsp code", rspCodeAsInt);
            return null;
        }

        // Example: the bytes 01 01 followed by four time bytes reach case 1 and build a
        // GetDeviceTimePacket holding that time. Five cases use static decodeResponse methods that
        // return null when an echoed activity type is unknown.
        switch (requestCode) {
        case 1:
            return new GetDeviceTimePacket(rspCode, decoder);
        case 2:
            return new SetDeviceTimePacket(rspCode, decoder);
        case 11:
            return GetActivityTypePacket.decodeResponse(rspCode, decoder);
        case 12:
            return SetActivityTypePacket.decodeResponse(rspCode, decoder);
        case 42:
            return new GetActivityPacket(rspCode, decoder);
        case 61:
            return new SwitchCell(rspCode, decoder);
        case 71:
            return new DumpAllStoragePacket(rspCode, decoder);
        case 41:
            return new GetSummariesPacket(rspCode, decoder);
        case 31:
            return new GetCurrentSummaryPacket(rspCode, decoder);
        case 33:
            return new EraseActivitiesPacket(rspCode, decoder);
        case 51:
            return new GetAppConfigPacket(rspCode, decoder);
        case 52:
            return new SetAppConfigPacket(rspCode, decoder);
        case 53:
            return new ResetAppConfigPacket(rspCode, decoder);
        case 21:
            return GetActivityCalibrationPacket.decodeResponse(rspCode, decoder);
        case 22:
            return SetActivityCalibrationPacket.decodeResponse(rspCode, decoder);
        case 23:
            return ResetActivityCalibrationPacket.decodeResponse(rspCode, decoder);
        case 252:
            return new AbortOperationPacket(rspCode, decoder);
        case 32:
            return new StopActivityPacket(rspCode, decoder);
        }
        // A request code with no case reaches assertFailed and then yields null.
        TagLogger.assertFailed(requestCode);
        return null;
    }

    public ResponseCode getResponseCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        return rspCode.isSuccess();
    }
}
