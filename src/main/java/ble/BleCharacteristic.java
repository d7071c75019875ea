/*
 * Platform-neutral view of one GATT characteristic, identified by its type code.
 */
package ble;

public interface BleCharacteristic {
    byte[] getValue();
    boolean setValue(byte[] value);

    void setWriteType(int writeType);
    boolean canRead();

    int getCode();
    int getProperties();
}
