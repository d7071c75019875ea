package app.link;

/**
 * Whether a transport's hardware can be used.
 */
public enum HardwareState {
    HARDWARE_READY,
    HARDWARE_NOT_ENABLED,
    HARDWARE_NOT_SUPPORTED;

    public boolean isReady() {
        return this == HARDWARE_READY;
    }
}
