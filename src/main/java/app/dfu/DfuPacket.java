/*
 * Decodes DFU control-point response bytes into typed packets. parse reads the opcode in byte 0
 * and builds one of five subclasses. Each subclass passes its own fixed number to the parent, and
 * this constructor maps the status in byte 1 to an RspCode. An unknown opcode is logged and yields
 * null, so callers must check the result before use.
 */
package app.dfu;

import app.log.TagLogger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class for all DFU response packets received from sensor.
 */
public abstract class DfuPacket extends Packet {

    private static final TagLogger LOG = new TagLogger("DFUCPR_Packet");

    public enum RspCode {

        // status returned in rspCode byte
        CRC_ERROR(5),
        INVALID_STATE(2),
        NOT_SUPPORTED(3),
        NULL(0),
        OPERATION_FAILED(6),
        SIZE_EXCEEDS_LIMIT(4),
        SUCCESS(1),
        /**
         * The cast makes this -1 as a signed byte, so getCode returns -1, which equals a received
         * 0xFF byte because Java bytes are signed.
         */
        UNSPECIFIED_ERROR((byte) 255);

        private final static RspCode VALUES[] = RspCode.values();

        // find by code
        public static RspCode fromCode(byte theCode) {
            // This is a linear scan over the cached array. An unmatched byte, such as 9, returns
            // UNSPECIFIED_ERROR instead of null, so rspCode is never null.
            for (RspCode value : VALUES) {
                if (value.getCode() == theCode) {
                    return value;
                }
            }

            // return if not found
            return RspCode.UNSPECIFIED_ERROR;
        }

        private byte code;

        RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }
    };

    private final RspCode rspCode;

    // ctor
    public DfuPacket(int spRspCode, byte [] response) {
        // call ctor of parent
        super(spRspCode);
        // The response must hold at least two bytes or an ArrayIndexOutOfBoundsException is
        // thrown. Byte 0 is the opcode already used by parse, and byte 1 is the status.
        this.rspCode = RspCode.fromCode(response[1]);
    }

    // routine to return appropriate sub-class based on op code
    public static DfuPacket parse(byte[] data) {

        DfuPacket packet = null;
        // For example, {7, 1, ...} builds a DfuReportReceivedSizePacket whose code is SUCCESS. An
        // empty array throws before any case is tried.
        switch (data[0]) {
            case 1: {
                packet = new DfuStartPacket(data);
                break;
            }
            case 2: {
                packet = new DfuInitParamsPacket(data);
                break;
            }
            case 3: {
                packet = new DfuReceiveFirmwarePacket(data);
                break;
            }
            case 7: {
                packet = new DfuReportReceivedSizePacket(data);
                break;
            }
            case 4: {
                packet = new DfuValidateFirmwarePacket(data);
                break;
            }

            // No packet is built here, so parse returns null.
            default: {
                // unexpected FCPR op code
                LOG.error("create unexpected FCPR op code", data[0]);
            }
        }

        return packet;
    }

    public RspCode getRspCode() {
        return rspCode;
    }

    /**
     * Only SUCCESS counts, so NULL and UNSPECIFIED_ERROR are both treated as failures.
     */
    public boolean isSuccess() {
        return this.rspCode == RspCode.SUCCESS;
    }
}
