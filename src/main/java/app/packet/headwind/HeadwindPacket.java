package app.packet.headwind;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Reads what a fan sends on its control point. The first byte is the opcode. A status (0x01)
 * carries the fan speed in percent and the mode (uint8 each). Answers carry, after the opcode,
 * the result (0x01 success) and the values: configuration read 0x02 and change 0x03 (six uint8),
 * configuration reset 0x04 (none), fan speed read 0x05 and change 0x06 (uint8 percent), mode read
 * 0x07 and change 0x08 (uint8).
 */
public final class HeadwindPacket {

    private static final int STATUS = 0x01;
    private static final int SUCCESS = 0x01;

    private HeadwindPacket() {
    }

    /**
     * Null for an opcode that is none of these.
     */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        if (opcode == STATUS) {
            double fanSpeed = decoder.readUnsignedByte();
            return new StatusPacket(fanSpeed, decoder.readUnsignedByte());
        }
        boolean success = decoder.readUnsignedByte() == SUCCESS;
        switch (opcode) {
            case ConfigurationReportPacket.OPCODE_GET_CONFIGURATION:
                return new ConfigurationReportPacket(success, readValues(decoder, success));
            case 0x03:
                return new ConfigurationSetPacket(success, readValues(decoder, success));
            case 0x04:
                return new ResetConfigurationPacket(success);
            case 0x05:
                return new FanSpeedReportPacket(success, success ? (double) decoder.readUnsignedByte() : null);
            case 0x06:
                return new FanSpeedSetPacket(success, success ? (double) decoder.readUnsignedByte() : null);
            case 0x07:
                return new ModeReportPacket(success, success ? decoder.readUnsignedByte() : null);
            case 0x08:
                return new ModeSetPacket(success, success ? decoder.readUnsignedByte() : null);
            default:
                return null;
        }
    }

    private static Integer[] readValues(Decoder decoder, boolean present) {
        Integer[] values = new Integer[6];
        for (int i = 0; present && i < values.length; i++) {
            values[i] = decoder.readUnsignedByte();
        }
        return values;
    }
}
