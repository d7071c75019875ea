/*
 * Gives access to a device serial number as a string.
 */
package app.capability;

public interface FirmwareVersionData {
    String getSerialNumber();
}
