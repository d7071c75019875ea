package app.capability;

/**
 * The connection state of a device.
 */
public enum ConnectionState {
    /**
     * CONNECTING and DISCONNECTING are in-between states; CONNECTED and DISCONNECTED are settled.
     */
    CONNECTING,     // Connection attempt in progress
    CONNECTED,      // Connected to device
    DISCONNECTING,  // Disconnection attempt in progress
    DISCONNECTED    // Disconnected from the device
}
