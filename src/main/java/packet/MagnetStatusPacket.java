/*
 * Builds the magnet status request and holds the matching response of type 295. The outer class
 * cannot be instantiated.
 */
package packet;

import ppm.PpmMessage;

/**
 * Magnet status of a Pioneer pedal.
 */
public final class MagnetStatusPacket {

    private MagnetStatusPacket() {
    }

    /**
     * The page is 0xE0, command 2, argument 0, then five 0xFF bytes.
     */
    public static byte[] request() {
        return PioneerCommand.encode(PioneerCommand.GET_MAGNET_STATUS, 0);
    }

    public static class MagnetStatusResponse extends PpmMessage {
        private final int magnetStatus;

        public MagnetStatusResponse(int magnetStatus) {
            super(295);
            this.magnetStatus = magnetStatus;
        }

        public int getMagnetStatus() {
            return magnetStatus;
        }
    }
}
