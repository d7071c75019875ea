/*
 * Reads one descriptive device field as a string, such as the model number or the serial number,
 * chosen by an InfoField value.
 */
package app.capability;

public interface InfoReader extends SensorMessages {
    /**
     * Available info fields.
     */
    enum InfoField {
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME,
        SERIAL_NUMBER
    }


    String readInfo(InfoField field);
}
