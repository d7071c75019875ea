/*
 * Wraps a hardware revision as text and passes 38 to Packet. The int constructor converts with
 * String.valueOf, and the decoder constructor trims the decoded string before delegating.
 */
package app.deviceinfo;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {

    private final String revision;

    public HardwareRevisionPacket(String revision) {
        super(38);
        this.revision = revision;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public String toString() {
        return "HardwareRevisionPacket [" + revision + "]";
    }

    public HardwareRevisionPacket(int revision) {
        this(String.valueOf(revision));
    }

    public HardwareRevisionPacket(Decoder decoder) {
        this(decoder.asString().trim());
    }
}
