package ble.gatt;

import app.collections.CommandQueue;

/**
 * The one GATT command queue that all BLE devices share, so only one GATT operation is in flight
 * at a time. Commands are keyed by their device; the packet type travels as the command's extra
 * key. Reads, notification setups and in-band writes go in the high queue, bulk writes in the
 * low one.
 */
final class GattCommandQueue {

    private static CommandQueue queue;

    private GattCommandQueue() {
    }

    private static synchronized CommandQueue queue() {
        if (queue == null) {
            queue = new CommandQueue("BTLE");
            queue.start();
        }
        return queue;
    }

    static void addCommand(CommandQueue.Cmd cmd) {
        queue().enqueue(true, cmd);
    }

    static void addReadCommand(CommandQueue.Cmd cmd) {
        queue().enqueue(true, cmd);
    }

    static void addWriteCommand(boolean isInBand, WriteCommand cmd) {
        queue().enqueue(isInBand, cmd);
    }

    static boolean hasCommandWithPacketType(Object device, int packetType) {
        return queue().hasCommand(device, packetType);
    }

    static int clearCommandsWithPacketType(Object device, int packetType) {
        return queue().removeByKeyAndSubKey(device, packetType);
    }

    static int clearCommands(Object device) {
        return queue().removeByKey(device);
    }

    static void completeCommand(Object device, String commandKey, boolean success) {
        queue().confirmCmd(device, commandKey, success, null);
    }

    static void completeCommandWithResult(Object device, String commandKey, boolean success, Object result) {
        queue().confirmCmd(device, commandKey, success, result);
    }
}
