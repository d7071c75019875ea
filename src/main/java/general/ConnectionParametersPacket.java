/*
 * Decodes the four uint16 preferred connection parameters in wire order. The constructor is
 * private, so decode is the only way to build one.
 */
package general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Peripheral Preferred Connection Parameters (0x2A04): minimum and maximum connection interval
 * (1.25 ms units), slave latency and supervision timeout (10 ms units), each a uint16.
 */
public class ConnectionParametersPacket extends Packet {

    private final int minInterval;
    private final int maxInterval;
    private final int slaveLatency;
    private final int supervisionTimeout;

    private ConnectionParametersPacket(int minInterval, int maxInterval, int slaveLatency, int supervisionTimeout) {
        super(108);
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
        this.slaveLatency = slaveLatency;
        this.supervisionTimeout = supervisionTimeout;
    }

    public static ConnectionParametersPacket decode(Decoder decoder) {
        // Java evaluates arguments left to right, so the reads fill min interval, max interval,
        // latency and timeout in that order.
        return new ConnectionParametersPacket(decoder.readUShort(), decoder.readUShort(), decoder.readUShort(),
                decoder.readUShort());
    }

    @Override
    public String toString() {
        // Values are printed in their raw units, so a min interval of 24 means 30 ms.
        return "ConnectionParametersPacket [interval=" + minInterval + ".." + maxInterval + " latency="
                + slaveLatency + " timeout=" + supervisionTimeout + "]";
    }
}
