/*
 * Lists the three ANT networks, each with a numeric code, and converts between them, their codes
 * and the matching Transport values.
 */
package ant.service;

import app.link.Transport;
import app.log.TagLogger;

public enum NetworkType {
    ANT_PLUS(0), SHIMANO(1), PIONEER(2);

    public static final NetworkType[] VALUES = NetworkType.values();

    private final int code;

    NetworkType(int code) {
        this.code = code;
    }

    /**
     * Linear scan of the cached values; an unknown code such as 3 returns null.
     */
    public static NetworkType fromCode(int networkType) {
        for (final NetworkType type : VALUES) {
            if (type.code == networkType)
                return type;
        }
        return null;
    }

    /**
     * The non-ANT transports listed return null without a report, while any other unlisted value
     * also returns null but first reports an assertion failure.
     */
    public static NetworkType fromDeviceType(Transport deviceType) {
        switch (deviceType) {
            case ANT: return ANT_PLUS;
            case ANT_PIONEER: return PIONEER;
            case ANT_SHIMANO: return SHIMANO;
            case BTLE:
            case GPS:
            case SIM:
            case INTERNAL:
                break;
            default:
                TagLogger.assertFailed(deviceType);
        }
        return null;
    }

    /**
     * Inverse of fromDeviceType for the three networks.
     */
    public Transport toDeviceType() {
        switch (this) {
            case ANT_PLUS: return Transport.ANT;
            case PIONEER: return Transport.ANT_PIONEER;
            case SHIMANO: return Transport.ANT_SHIMANO;
        }
        TagLogger.assertFailed(name());
        return Transport.ANT;
    }

}
