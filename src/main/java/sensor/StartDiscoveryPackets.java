/*
 * Decodes the head unit's answer to starting a sensor search into a packet of type 168 holding a
 * single CommandResult.
 */
package sensor;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import result.CommandResult;

/**
 * Reply to starting a sensor search on the head unit (opcode 2 of 0xE023).
 */
public final class StartDiscoveryPackets {

    private StartDiscoveryPackets() {
    }

    public static class StartDiscoveryResponse extends Packet {
        private final CommandResult result;

        public StartDiscoveryResponse(Decoder decoder) {
            super(168);
            // One byte is read. For example, 0 gives SUCCESS, 1 gives BUSY, and 7 gives FAILED.
            result = CommandResult.fromCode(decoder.readUnsignedByte());
        }

        public CommandResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "StartDiscoveryResponse [" + result + "]";
        }
    }
}
