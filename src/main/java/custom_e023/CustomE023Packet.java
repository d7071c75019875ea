package custom_e023;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import sensor.PairForgetPackets.PairForgetResponse;
import sensor.SensorManagerStatusPackets.SensorManagerStatusResponse;
import sensor.SensorStatusPackets.SensorStatusBlobPacket;
import sensor.StartDiscoveryPackets.StartDiscoveryResponse;

/**
 * Root of the head unit's sensor characteristic (0xE023): 1 pair/forget reply, 2 search started,
 * 3 a part of a sensor status blob, 4 the sensor manager's state, 5 search complete.
 */
public final class CustomE023Packet {

    private CustomE023Packet() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 1:
                return new PairForgetResponse(decoder);
            case 2:
                return new StartDiscoveryResponse(decoder);
            case 3:
                return new SensorStatusBlobPacket(decoder);
            case 4:
                return new SensorManagerStatusResponse(decoder);
            case 5:
                return new DiscoveryCompletePacket();
            default:
                LogHelper.error2("CustomE023Packet", "decode unknown opcode", opcode);
                return null;
        }
    }

    /** The head unit finished a sensor search. */
    static final class DiscoveryCompletePacket extends Packet {
        DiscoveryCompletePacket() {
            super(169);
        }
    }
}
