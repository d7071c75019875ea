/*
 * Holds a running 16-bit register that starts at 0xFFFF and carries over between update calls, so
 * input fed in pieces gives the same value as one call.
 */
package app.codec;

/**
 * Compute CRC16 CRC-16/CCITT-FALSE
 * poly = 0x1021 reverse poly = 0x8408
 */

public class Crc16 {

    private int crc = 0xFFFF;

    public Crc16 update(byte[] bytes) {
        for (byte b : bytes) {
            crc = (crc >>> 8) | (crc << 8);
            // Drops the bits the left shift pushed above bit 15.
            crc &= 0xFFFF;
            crc ^= (b & 0b11111111);
            crc ^= ((crc & 0b1111_1111) >> 4);
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0b1111_1111) << 5) & 0xFFFF;
        }
        return this;
    }

    public int getValue() {
        return crc & 0xFFFF;
    }
}
