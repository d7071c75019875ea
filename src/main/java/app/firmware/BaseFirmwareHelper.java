package app.firmware;

/**
 * The firmware side of fitness equipment that user data is sent to.
 */
public interface BaseFirmwareHelper {
}
