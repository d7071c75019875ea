package ble.gatt;

/**
 * Outcome of queueing a GATT read, write or notification setup. Only QUEUE_COMMAND_OK means the
 * command was accepted; its own result arrives later through the listener.
 */
public enum CommandResult {
    QUEUE_COMMAND_OK,
    QUEUE_DISABLED,
    CHAR_NOT_FOUND;

    public boolean isSuccess() {
        return this == QUEUE_COMMAND_OK;
    }
}
