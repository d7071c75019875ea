/*
 * Wraps a serial number as text and passes 45 to Packet. The decoder constructor trims decoded
 * text before delegating to the string one.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {

    private final String serialNumber;

    public SerialNumberPacket(String serialNumber) {
        super(45);
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [" + serialNumber + "]";
    }

    /**
     * A long parameter accepts serials beyond int range; for example, 5000000000 is stored as
     * "5000000000".
     */
    public SerialNumberPacket(long serialNumber) {
        this(String.valueOf(serialNumber));
    }

    public SerialNumberPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }
}
