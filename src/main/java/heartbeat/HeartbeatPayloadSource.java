/*
 * Supplies the heartbeat payload through an asynchronous Task.
 */
package heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartbeatPayloadSource {
    Task getPayloadTask();
}
