/*
 * Holds a firmware revision string and the side it applies to. The decoder constructor parses both
 * from decoded text, while the string constructor stores the name as given and leaves the side
 * UNKNOWN. Both pass 37 to Packet.
 */
package app.deviceinfo;

import app.firmware.Side;
import app.util.Locales;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class FirmwareRevisionPacket extends Packet {

    private final String name;

    private final Side side;

    public FirmwareRevisionPacket(String name) {
        super(37);
        this.side = Side.UNKNOWN;
        this.name = name;
    }

    public Side getSide() {
        return side;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FirmwareRevisionPacket [name=" + name +  " location=" + side + "]";
    }

    public FirmwareRevisionPacket(Decoder decoder) {
        super(37);

        // Strip leading zeros; a trailing ".a" / ".b" marks the side
        String name = decoder.asString().trim();
        // Example: " 001.2.3.A " trims to "001.2.3.A" and then loses its leading zeros, giving
        // "1.2.3.A".
        name = name.replaceFirst("^0*", "");

        String location = name.toLowerCase(Locales.ROOT);
        // The test runs on a lowercased copy, so ".A" and ".a" both give A_SIDE; any other ending
        // gives UNKNOWN.
        if (location.endsWith(".a")) {
            this.side = Side.A_SIDE;
        } else if (location.endsWith(".b")) {
            this.side = Side.B_SIDE;
        } else {
            this.side = Side.UNKNOWN;
        }

        name = name.replaceAll("(?i)\\.a$", "");
        name = name.replaceAll("(?i)\\.b$", "");
        // Continuing the example, "1.2.3.A" becomes "1.2.3". For "000.5.b", zero stripping leaves
        // ".5" here, and padding the lone leading dot restores "0.5".
        name = name.replaceAll("^\\.", "0.");
        this.name = name;
    }
}
