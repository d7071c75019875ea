/*
 * Decodes the reply to an upload, a delete or one of three settings commands, and encodes a
 * machine-config request. ResponsePacket.parse has already read the command and response bytes and
 * passes them in, with the decoder positioned at the payload. The constructor rejects commands
 * that belong to other packet classes, then reads a payload specific to the command. Fields the
 * command does not carry keep their defaults: a null item name, sub code 0, and -1 for the index
 * and the three extra values.
 */
package packet.gcudcp;

import app.packet.field.MachineMetrics;

import app.codec.PacketEncoder;

import com.ralrevio.common.codecs.Decoder;

public class ItemUploadResponsePacket extends ResponsePacket {

    private static final int PACKET_TYPE = 0xc7;

    /**
     * Package-visible so ResponsePacket.parse can dispatch on the same codes.
     */
    static final int CMD_NONE = 0x00;
    static final int CMD_USER_INFO_IN_EFFECT_REQ = 0x01;
    static final int CMD_GET_SUPPORTED_WORKOUTS = 0x0b;
    static final int CMD_MACHINE_CONFIG = 0x1f;
    static final int CMD_DIMM_SETTINGS = 0x20;
    static final int CMD_DISPLAY_BRIGHTNESS = 0x21;
    static final int CMD_UPLOAD_TO_DEVICE = 0x23;
    static final int CMD_DELETE_FROM_DEVICE = 0x24;
    static final int CMD_GET_UPLOAD_ISSUES = 0x33;
    static final int CMD_PROCESS_INTERRUPTED_UPLOADS = 0x34;

    private final int opCode;

    protected ItemUploadResponsePacket(int uploaderCommand, int responseCode, Decoder decoder) throws PacketDecodingError {
        super(PACKET_TYPE, responseCode);

        this.opCode = uploaderCommand;

        // Codes that belong to UserDataInputPacket, SupportedWorkoutPacket or
        // UploadIssuesRequestPacket are refused here. Unknown codes pass through the default case
        // and read no payload.
        switch (uploaderCommand) {
            case CMD_MACHINE_CONFIG:
            case CMD_DIMM_SETTINGS:
            case CMD_DISPLAY_BRIGHTNESS:
            case CMD_UPLOAD_TO_DEVICE:
            case CMD_DELETE_FROM_DEVICE:
            default:
                break;
            case CMD_NONE:
            case CMD_USER_INFO_IN_EFFECT_REQ:
            case CMD_GET_SUPPORTED_WORKOUTS:
            case CMD_GET_UPLOAD_ISSUES:
            case CMD_PROCESS_INTERRUPTED_UPLOADS:
                throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + uploaderCommand);
        }

        Integer itemName = null;
        int subCode = 0;
        int index = -1;
        int extra1 = -1;
        int extra2 = -1;
        int extra3 = -1;

        // Payload per command: upload reads a 2-byte item name, and delete reads three single
        // bytes. Dimm settings reads the index, then the sub code. Machine config and brightness
        // read a 2-byte item name, then a sub code.
        switch (uploaderCommand) {
            case CMD_UPLOAD_TO_DEVICE:
                itemName = decoder.readUShort();
                break;
            case CMD_DELETE_FROM_DEVICE:
                extra1 = decoder.readUnsignedByte();
                extra2 = decoder.readUnsignedByte();
                extra3 = decoder.readUnsignedByte();
                break;
            case CMD_DIMM_SETTINGS:
                index = decoder.readUnsignedByte();
                subCode = decoder.readUnsignedByte();
                break;
            case CMD_MACHINE_CONFIG:
            case CMD_DISPLAY_BRIGHTNESS:
                itemName = decoder.readUShort();
                subCode = decoder.readUnsignedByte();
                break;
            default:
                break;
        }

        this.itemName = itemName;
        this.subCode = subCode;
        this.index = index;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
    }

    /**
     * Writes the machine-config command byte, then the current and target values through
     * writeInt32, then the flags as one byte, in that order.
     */
    public static byte[] encode(MachineMetrics metrics) {
        final PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(CMD_MACHINE_CONFIG);
        encoder.writeInt32(metrics.getCurrentValue());
        encoder.writeInt32(metrics.getTargetValue());
        encoder.writeUint8(metrics.getFlags());

        return encoder.toByteArray();
    }

    /**
     * Exposes the upload command code, 0x23, so callers outside the package can build or match
     * requests without the package-private constants.
     */
    public static byte getUploadOpCode() {
        return CMD_UPLOAD_TO_DEVICE;
    }

    public static byte getDeleteOpCode() {
        return CMD_DELETE_FROM_DEVICE;
    }

    public int getSubCode() {
        return subCode;
    }

    public Integer getItemName() {
        return itemName;
    }

    public int getOpCode() {
        return opCode;
    }

    /** The progress that a delete-from-device (0x24) reply reports, its first value. */
    public int getProgress() {
        return extra1;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "GCUDCPR_ItemUploadPacket []";
    }

    private final Integer itemName;
    private final int subCode;
    private final int index;
    private final int extra1;
    private final int extra2;
    private final int extra3;

}
