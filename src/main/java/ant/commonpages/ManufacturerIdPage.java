/*
 * Reads the hardware revision, manufacturer id and model number once, at construction, from fixed
 * offsets and byte counts of a received common page 80, and keeps them as immutable values for the
 * getters.
 */
package ant.commonpages;

import com.dsi.ant.message.MessageUtils;

/**
 * ANT+ common page 80, manufacturer's identification.
 */
public class ManufacturerIdPage {

    private final int hardwareRevision;
    private final int manufacturerId;
    private final int modelNumber;

    public ManufacturerIdPage(byte[] msg) {
        // Offsets count from byte 0 of msg; each one- or two-byte value is narrowed to int.
        hardwareRevision = (int) MessageUtils.k(msg, 3, 1);
        manufacturerId = (int) MessageUtils.k(msg, 4, 2);
        modelNumber = (int) MessageUtils.k(msg, 6, 2);
    }

    public int getHardwareRevision() {
        return hardwareRevision;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getModelNumber() {
        return modelNumber;
    }
}
