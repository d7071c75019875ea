package sensor;

import app.status.SensorManagerStatus;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The state of the head unit's sensor manager (opcode 4 of 0xE023): a flags byte, bit 0
 * available, bit 1 ready.
 */
public final class SensorManagerStatusPackets {

    private SensorManagerStatusPackets() {
    }

    public static class SensorManagerStatusResponse extends Packet implements SensorManagerStatus {
        private final int flags;

        public SensorManagerStatusResponse(Decoder decoder) {
            super(172);
            flags = decoder.readUnsignedByte();
        }

        public boolean isAvailable() {
            return (flags & 1) != 0;
        }

        public boolean isReady() {
            return (flags & 2) != 0;
        }

        @Override
        public String toString() {
            return "SensorManagerStatusResponse [available=" + isAvailable() + " ready=" + isReady() + "]";
        }
    }
}
