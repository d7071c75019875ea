package packet;

/**
 * The command page sent to a Pioneer pedal: page 0xE0, the command id, its argument, then 0xFF.
 */
final class PioneerCommand {

    static final int GET_SENSOR_MODE = 1;
    static final int GET_MAGNET_STATUS = 2;
    static final int EXIT_MAGNET_CALIBRATION = 4;

    private PioneerCommand() {
    }

    static byte[] encode(int command, int argument) {
        return new byte[] { (byte) 0xE0, (byte) command, (byte) argument,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    }
}
