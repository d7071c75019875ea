package kickrcfg;

import app.capability.ErgFeature;

import com.ralrevio.common.codecs.Decoder;
import custom_e005.CustomE005Packet;

/**
 * Reply (opcode 196) to the set request of one ERG feature: the result byte (1 success), the feature code and
 * 1 when the feature is enabled.
 */
public class SetKickrFeaturePairResponsePacket extends CustomE005Packet {

    private final ErgFeature feature;
    private final boolean enabled;

    public SetKickrFeaturePairResponsePacket(Decoder decoder) {
        super(196, decoder);
        feature = ErgFeature.fromCode(decoder.readUnsignedByte());
        enabled = decoder.readUnsignedByte() == 1;
    }

    public ErgFeature getFeature() {
        return feature;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "SetKickrFeaturePairResponsePacket [" + feature + "=" + enabled + " success=" + isSuccess() + "]";
    }
}
