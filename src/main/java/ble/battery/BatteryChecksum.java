package ble.battery;

import java.util.zip.CRC32;

/**
 * The checksum that user data uploads carry: the CRC-32 of the whole payload.
 */
public final class BatteryChecksum {

    private BatteryChecksum() {
    }

    public static int checksum(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload, 0, payload.length);
        return (int) crc.getValue();
    }
}
