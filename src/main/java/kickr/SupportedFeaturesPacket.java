/*
 * Decodes the trainer's two feature bit masks and answers feature queries from them through the
 * SupportedFeatures interface. The masks are read in order, basic first, then extended, and each
 * query tests the bit that the FeatureType names.
 */
package kickr;

import capabilities.FeatureType;
import capabilities.SupportedFeatures;
import custom_e005.CustomE005Packet;
import com.ralrevio.common.codecs.Decoder;

/**
 * The trainer's features (opcode 57): one bit per FeatureType, then as many extended bits.
 */
public class SupportedFeaturesPacket extends CustomE005Packet implements SupportedFeatures {

    private int features;
    private int extendedFeatures;

    public SupportedFeaturesPacket(Decoder decoder) {
        this(57, decoder);
    }

    protected SupportedFeaturesPacket(int type, Decoder decoder) {
        super(type, decoder);
        // Each mask is read only while two bytes remain, so a short reply leaves the missing mask
        // at 0 and every query on it false.
        if (decoder.getRemaining() >= 2) {
            features = decoder.readUShort();
        }
        if (decoder.getRemaining() >= 2) {
            extendedFeatures = decoder.readUShort();
        }
    }

    public static byte[] encodeRequest() {
        return new byte[]{57};
    }

    @Override
    public boolean hasFeature(FeatureType type) {
        // A feature whose bit is 3 is tested against mask 8; the extended check works the same way
        // on the second mask.
        return (features & (1 << type.getBit())) != 0;
    }

    @Override
    public boolean hasExtendedFeature(FeatureType type) {
        return (extendedFeatures & (1 << type.getBit())) != 0;
    }

    @Override
    public String toString() {
        return "SupportedFeaturesPacket [success=" + isSuccess() + "]";
    }
}
