/*
 * Adds command sending to a characteristic helper through the host's BtleDevice connection. Each
 * read and write first checks the enabled flag and returns QUEUE_DISABLED without queueing when
 * disabled; otherwise it returns the connection's queue result. The shorter overloads fill in this
 * helper's deviceId and a timeout of 0. A single-byte command is wrapped as a one-element array
 * before it reaches the full executeWriteCommand.
 */
package activity.download;

import app.log.TagLogger;
import ble.gatt.BtleDevice;
import ble.gatt.CommandResult;

public abstract class ControlPointHelper extends CharacteristicHelper {

    private static final TagLogger LOG = new TagLogger("ControlPointHelper");

    public static interface ControlPointHost extends HelperHost {
        int getMaxCount();

        BtleDevice getConnection();
    }

    /**
     * Default device id for the overloads that don't take one; set by subclasses through the
     * constructor.
     */
    private final int deviceId;

    public ControlPointHelper(ControlPointHost host, int deviceId) {
        super(host);
        this.deviceId = deviceId;
    }

    protected CommandResult executeReadCommand(int commandUniqueId) {
        if (!isEnabled()) {
            LOG.info("executeReadCommand cannot send, helper is disabled");
            return CommandResult.QUEUE_DISABLED;
        }
        return getControlPointHost().getConnection().queueRead(commandUniqueId);
    }

    protected CommandResult executeCommand(byte command, int commandUniqueId) {
        return executeCommand(deviceId, command, commandUniqueId, 0);
    }

    protected CommandResult executeCommand(byte command, int commandUniqueId, int timeout) {
        return executeCommand(deviceId, command, commandUniqueId, timeout);
    }

    protected CommandResult executeCommand(int deviceId, byte command, int commandUniqueId) {
        return executeCommand(deviceId, command, commandUniqueId, 0);
    }

    protected CommandResult executeCommand(int deviceId, byte command, int commandUniqueId,
                                           int timeout) {
        // A single-byte command becomes a one-element write, so it shares the enabled check and
        // queueing of data writes.
        return executeWriteCommand(deviceId, new byte[]{command}, commandUniqueId, timeout);
    }

    protected CommandResult executeWriteCommand(int deviceId, byte[] data, int commandUniqueId) {
        return executeWriteCommand(deviceId, data, commandUniqueId, 0);
    }

    protected CommandResult executeWriteCommand(int deviceId, byte[] data, int commandUniqueId,
                                                int timeout) {
        if (!isEnabled()) {
            LOG.info("executeWriteCommand cannot send, helper is disabled");
            return CommandResult.QUEUE_DISABLED;
        }
        return getControlPointHost().getConnection().queueWrite(deviceId, data, commandUniqueId, timeout);
    }

    protected CommandResult executeCommand(byte[] data, int commandUniqueId) {
        return executeWriteCommand(deviceId, data, commandUniqueId);
    }

    protected CommandResult executeWriteCommand(byte[] data, int commandUniqueId) {
        return executeWriteCommand(deviceId, data, commandUniqueId);
    }

    protected CommandResult executeWriteCommand(byte[] data, int commandUniqueId, int timeout) {
        return executeWriteCommand(deviceId, data, commandUniqueId, timeout);
    }

    protected ControlPointHost getControlPointHost() {
        // The cast holds because the constructor accepts only a ControlPointHost.
        return (ControlPointHost) getHost();
    }

    protected int getMaxCount() {
        return getControlPointHost().getMaxCount();
    }

    protected boolean isSupported(int opcode) {
        return getControlPointHost().getConnection().hasPendingCommand(opcode);
    }

    /**
     * The exclusive-mode calls, like isSupported, go straight to the connection without the
     * enabled check.
     */
    protected boolean releaseExclusiveMode(String exclusiveTag) {
        return getControlPointHost().getConnection().releaseExclusiveMode(exclusiveTag);
    }

    protected boolean requestExclusiveMode(String exclusiveTag, Integer... opcodes) {
        return getControlPointHost().getConnection().requestExclusiveMode(exclusiveTag, opcodes);
    }
}
