package app.packet;

/**
 * Base of the pages decoded from a sensor's messages.
 */
public abstract class Packet {
}
