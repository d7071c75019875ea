/*
 * Holds a software revision string and passes 46 to Packet. The decoder constructor trims the
 * decoded text, while the string constructor stores its argument untouched. Unlike the other
 * revision packets, it has no numeric constructor.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {

    private final String softwareRevision;

    public SoftwareRevisionPacket(Decoder decoder) {
        super(46);
        String softwareRevision = decoder.asString().trim();
        this.softwareRevision = softwareRevision;
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String toString() {
        return "SoftwareRevisionPacket [" + softwareRevision + "]";
    }

    public SoftwareRevisionPacket(String softwareRevision) {
        super(46);
        this.softwareRevision = softwareRevision;
    }
}
