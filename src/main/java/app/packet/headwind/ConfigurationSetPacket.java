package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a configuration change: whether it succeeded and its six configuration values, each null
 * when not given.
 */
public class ConfigurationSetPacket extends Packet {

    private final boolean success;

    private final Integer[] values;

    /**
     * values holds value1 to value6 in order.
     */
    public ConfigurationSetPacket(boolean success, Integer... values) {
        super(278);
        this.success = success;
        this.values = new Integer[6];
        System.arraycopy(values, 0, this.values, 0, Math.min(6, values.length));
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getValue1() {
        return values[0];
    }

    public Integer getValue2() {
        return values[1];
    }

    public Integer getValue3() {
        return values[2];
    }

    public Integer getValue4() {
        return values[3];
    }

    public Integer getValue5() {
        return values[4];
    }

    public Integer getValue6() {
        return values[5];
    }

    @Override
    public String toString() {
        return "ConfigurationSetPacket [success=" + success + " values=" + java.util.Arrays.toString(values) + "]";
    }
}
