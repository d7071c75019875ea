/*
 * Holds a device's identification as a fixed value: the constructor takes the hardware revision,
 * the Manufacturer and the model number, and the getters and toString hand them back as given,
 * with no decoding or range checks.
 */
package app.manufacturer;

import ant.device.Manufacturer;

import com.ralrevio.connector.packets.Packet;

/**
 * Who made a device and what it is: the hardware revision, the manufacturer and its model
 * number.
 */
public class ManufacturerIdentificationPacket extends Packet {

    private final int hardwareRevision;

    private final Manufacturer manufacturer;

    private final int modelNumber;

    public ManufacturerIdentificationPacket(int hardwareRevision, Manufacturer manufacturer, int modelNumber) {
        // The packet type is a constant, so every instance reports the same type to the Packet
        // base whatever its values.
        super(234);
        this.hardwareRevision = hardwareRevision;
        this.manufacturer = manufacturer;
        this.modelNumber = modelNumber;
    }

    public int getHardwareRevision() {
        return hardwareRevision;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public int getModelNumber() {
        return modelNumber;
    }

    @Override
    public String toString() {
        return "ManufacturerIdentificationPacket [hw=" + hardwareRevision + " manufacturer=" + manufacturer
                + " model=" + modelNumber + "]";
    }
}
