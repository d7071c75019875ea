/*
 * Reads the supplemental and main software revisions and the serial number once, at construction,
 * from fixed offsets of a received common page 81, and keeps them unchanged for the getters.
 */
package ant.commonpages;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT+ common page 81, product information.
 */
public class ProductInfoPage {

    private final int supplementalSoftwareRevision;
    private final int mainSoftwareRevision;
    private final long serialNumber;

    public ProductInfoPage(byte[] msg) {
        supplementalSoftwareRevision = (int) MessageUtils.k(msg, 2, 1);
        mainSoftwareRevision = (int) MessageUtils.k(msg, 3, 1);
        // The four-byte serial number is kept in a long, without the int cast the one-byte
        // revisions get.
        serialNumber = MessageUtils.k(msg, 4, 4);
    }

    public int getMainSoftwareRevision() {
        return mainSoftwareRevision;
    }

    /** 255 when the device has none. */
    public int getSupplementalSoftwareRevision() {
        return supplementalSoftwareRevision;
    }

    public long getSerialNumber() {
        return serialNumber;
    }
}
