package ant.device;

import ant.plugin.AntChannelDevice;
import app.collections.CommandQueue;

/**
 * The one queue through which all ANT channels send acknowledged data, one message at a time.
 * A command is keyed by its channel device and the sender's request object.
 */
public final class ChannelUtil {

    private static final CommandQueue queue = new CommandQueue("ANT");

    static {
        queue.start();
    }

    private ChannelUtil() {
    }

    public static void enqueue(CommandQueue.Cmd cmd) {
        queue.enqueue(false, cmd);
    }

    /** Whether a command for this request object is queued or being sent on the channel. */
    public static boolean isTarget(AntChannelDevice device, Object obj) {
        return queue.containsPending(device, obj);
    }

    /** Confirms the command being sent with the radio's acknowledgement. */
    public static void onAckResult(AntChannelDevice device, Object obj, boolean result) {
        queue.confirmCmd(device, obj, result, null);
    }
}
