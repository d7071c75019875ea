package custom_e030;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.deviceinfo.DfuDeviceInfoPacket;
import app.deviceinfo.ProductInfoPacket;
import app.log.LogHelper;

import fcpr.packet.InitDfuParamsPacket;
import fcpr.packet.ReceiveImagePacket;
import fcpr.packet.ReportSizePacket;
import fcpr.packet.StartDfuPacket;
import fcpr.packet.ValidateFirmwarePacket;

import java.util.Arrays;

/**
 * Answers of the Wahoo DFU control point (0xE030). An update step is answered as the Nordic DFU
 * answers it: 0x10, the opcode of the request, the response code (then, for a size report, the
 * size). The device info and product info requests are answered with their opcode and the data.
 */
public abstract class CustomE030Packet {

    private static final String TAG = "CustomE030Packet";

    private static final int RESPONSE = 0x10;

    /**
     * Returns null for an opcode with no packet.
     */
    public static Packet decode(Decoder decoder) {
        final int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case RESPONSE:
                return decodeResponse(decoder.readRemainingBytes());
            case DfuDeviceInfoPacket.OPCODE:
                return DfuDeviceInfoPacket.decode(decoder);
            case ProductInfoPacket.OPCODE:
                return ProductInfoPacket.decode(decoder);
            default:
                LogHelper.error2(TAG, "decode unexpected opcode", opcode);
                return null;
        }
    }

    /** data starts with the request's opcode, then the response code. */
    private static Packet decodeResponse(byte[] data) {
        if (data.length < 2) {
            LogHelper.error2(TAG, "decodeResponse too short", Arrays.toString(data));
            return null;
        }
        switch (data[0]) {
            case StartDfuPacket.OPCODE:
                return new StartDfuPacket(data);
            case InitDfuParamsPacket.OPCODE:
                return new InitDfuParamsPacket(data);
            case ReceiveImagePacket.OPCODE:
                return new ReceiveImagePacket(data);
            case ValidateFirmwarePacket.OPCODE:
                return new ValidateFirmwarePacket(data);
            case ReportSizePacket.OPCODE:
                return new ReportSizePacket(data);
            default:
                LogHelper.error2(TAG, "decodeResponse unexpected request opcode", data[0]);
                return null;
        }
    }
}
