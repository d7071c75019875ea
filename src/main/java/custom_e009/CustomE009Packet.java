package custom_e009;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import wccp.packet.ConnectionAppNamePacket;
import wccp.packet.ConnectionAppUuidPacket;
import wccp.packet.ConnectionConfirmPacket;
import wccp.packet.ConnectionConfirmResultPacket;
import wccp.packet.ConnectionDeviceNamePacket;
import wccp.packet.ConnectionInitPacket;
import wccp.packet.PingPacket;

/**
 * Root and base of the connection control point (0xE009). Requests are the opcode, the
 * connection id and their values. A reply repeats the opcode, then carries a result (1 success)
 * and the connection id; the device's own messages (confirm result, ping) carry no result.
 */
public abstract class CustomE009Packet extends Packet {

    public enum Result {
        SUCCESS(1), NOT_SUPPORTED(2), INVALID_PARAMETER(3), FAILED(4), UNKNOWN(0);

        private final int code;

        Result(int code) {
            this.code = code;
        }

        static Result fromCode(int code) {
            for (Result result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return UNKNOWN;
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    public static final int OP_INIT = 1;
    public static final int OP_APP_UUID = 2;
    public static final int OP_DEVICE_NAME = 3;
    public static final int OP_APP_NAME = 4;
    public static final int OP_CONFIRM = 5;
    public static final int OP_CONFIRM_RESULT = 6;
    public static final int OP_PING = 7;
    public static final int OP_SHUTDOWN = 8;

    private final Result result;
    private final int connectionId;

    /** A reply: result, then connection id. */
    protected CustomE009Packet(int type, Decoder decoder) {
        super(type);
        result = Result.fromCode(decoder.readUnsignedByte());
        connectionId = decoder.getRemaining() > 0 ? decoder.readUnsignedByte() : -1;
    }

    /** A message of the device's own, with no result. */
    protected CustomE009Packet(int type, int connectionId) {
        super(type);
        this.result = Result.SUCCESS;
        this.connectionId = connectionId;
    }

    public Result getResult() {
        return result;
    }

    public int getConnectionId() {
        return connectionId;
    }

    /** The opcode, the connection id and the text as UTF-8; null when it does not fit in 20 bytes. */
    protected static byte[] encodeText(int opcode, int connectionId, String text) {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length > 18) {
            return null;
        }
        byte[] data = new byte[bytes.length + 2];
        data[0] = (byte) opcode;
        data[1] = (byte) connectionId;
        System.arraycopy(bytes, 0, data, 2, bytes.length);
        return data;
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case OP_INIT:
                return new ConnectionInitPacket(decoder);
            case OP_APP_UUID:
                return new ConnectionAppUuidPacket(decoder);
            case OP_DEVICE_NAME:
                return new ConnectionDeviceNamePacket(decoder);
            case OP_APP_NAME:
                return new ConnectionAppNamePacket(decoder);
            case OP_CONFIRM:
                return new ConnectionConfirmPacket(decoder);
            case OP_CONFIRM_RESULT:
                return new ConnectionConfirmResultPacket(decoder);
            case OP_PING:
                return new PingPacket();
            default:
                LogHelper.error2("CustomE009Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
