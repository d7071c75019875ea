package powerfeature;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Cycling Power Feature (0x2A65): a uint32 of feature bits. Bit 9 is offset compensation (manual
 * zero) and bit 12 crank length adjustment.
 */
public class CyclingPowerFeaturePacket extends Packet {

    private final long features;

    public CyclingPowerFeaturePacket(Decoder decoder) {
        super(220);
        features = decoder.readUInt32();
    }

    public boolean isManualZeroSupported() {
        return (features & (1 << 9)) != 0;
    }

    public boolean isCrankLengthSupported() {
        return (features & (1 << 12)) != 0;
    }

    @Override
    public String toString() {
        return "CyclingPowerFeaturePacket [0x" + Long.toHexString(features) + "]";
    }
}
