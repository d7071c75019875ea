/*
 * Carries a manufacturer name and passes 42 to Packet. The name is either given directly or
 * decoded as a string with surrounding whitespace trimmed, and the final field never changes after
 * construction.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {

    private final String manufacturerName;

    public ManufacturerNamePacket(String manufacturerName) {
        super(42);
        this.manufacturerName = manufacturerName;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String toString() {
        return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
    }

    public ManufacturerNamePacket(Decoder decoder) {
        this(decoder.asString().trim());
    }
}
