package app.wifi;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

/**
 * Allow/Disallow wifi packet.
 */
public class AllowWifiPacket extends WifiPacket {

    private static final TagLogger LOG = new TagLogger("BAllowWifiPacket");

    /**
     * Is wifi allowed to be on.
     */
    private final boolean allowed;

    /**
     * Constructor.
     * @param allowed allow/disallow
     */
    private AllowWifiPacket(boolean allowed) {
        // The packet type is fixed at 155 whatever the flag.
        super(155);
        this.allowed = allowed;
    }

    /**
     * Decodes the wifi allowed response.
     *
     * @param decoder the decoder of the bytes.
     * @return the response or null.
     */
    public static AllowWifiPacket decodeRsp(Decoder decoder) {
        try {
            // The body is a single boolean. Any exception while reading is logged and turned into
            // null instead of propagating.
            final boolean allowed = decoder.readBoolean();

            return new AllowWifiPacket(allowed);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Query if wifi is allowed.
     *
     * @return true if allowed.
     */
    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public String toString() {
        return "BAllowWifiPacket [allowed=" + allowed + "]";
    }
}
