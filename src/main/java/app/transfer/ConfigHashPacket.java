package app.transfer;

import com.ralrevio.connector.packets.Packet;

/**
 * A display's answer to the hash of a configuration: success when it already holds that
 * configuration.
 */
public class ConfigHashPacket extends Packet {

    private final boolean success;

    public ConfigHashPacket(boolean success) {
        super(84);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ConfigHashPacket [success=" + success + "]";
    }
}
