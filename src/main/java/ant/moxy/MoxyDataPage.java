package ant.moxy;

import app.codec.ByteUtils;

/**
 * A device-specific page of the ANT+ muscle oxygen profile.
 */
public class MoxyDataPage {

    private final MoxyPageType pageType;

    protected MoxyDataPage(MoxyPageType pageType) {
        this.pageType = pageType;
    }

    /** The page, or null for a message that is not 8 bytes. */
    public static MoxyDataPage parse(byte[] page) {
        if (page.length != 8) {
            return null;
        }
        MoxyPageType type = MoxyPageType.fromPageNumber(ByteUtils.unsigned(page[0]));
        return type == MoxyPageType.MEASUREMENT ? new MoxyMeasurementPage(page) : new MoxyDataPage(type);
    }

    public MoxyPageType getPageType() {
        return pageType;
    }

    @Override
    public String toString() {
        return "MoxyDataPage [" + pageType + "]";
    }
}
