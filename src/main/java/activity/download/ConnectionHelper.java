/*
 * Tracks the link state, the total time spent connected and the latest signal strength. Each
 * connection hook from CharacteristicHelper calls updateState, which records when the state
 * changed and banks the connected interval that just ended. getConnectedTimeMs adds the running
 * interval while connected. All of this state sits behind the stateInfo lock.
 */
package activity.download;

import app.capability.ConnectionState;
import app.capability.SensorMessages;
import app.log.LogHelper;
import app.time.TimeUtils;
import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConnectionHelper extends CharacteristicHelper implements SensorMessages {

    public static interface ConnectionHost extends HelperHost {
    }

    private static class ConnectionStateInfo {
        ConnectionState state;
        long stateSinceMs;
        long connectedTimeMs;
        int rssi;

        /**
         * Starts as CONNECTING, timed from construction, with zero connected time and rssi 0.
         */
        ConnectionStateInfo() {
            state = ConnectionState.CONNECTING;
            stateSinceMs = TimeUtils.nowMs();
            rssi = 0;
        }

    }

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    private final ConnectionStateInfo stateInfo;

    public ConnectionHelper(ConnectionHost host) {
        super(host);
        stateInfo = new ConnectionStateInfo();
    }

    private void notifyStateChanged(final ConnectionState newState, final ConnectionState oldState) {
        LogHelper.info3("Conn_Helper", "notifyStateChanged", newState,
                oldState);
        if (listeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void updateState(ConnectionState newState) {
        synchronized (stateInfo) {
            // Repeating the current state changes nothing and notifies no one.
            if (newState != stateInfo.state) {
                ConnectionState oldState = stateInfo.state;
                // This must run before state and stateSinceMs change, so the interval being left
                // is still counted; the nested lock is the same monitor, and Java locks are
                // reentrant. Example: connected at 1000 ms with 0 banked, disconnecting at 4000 ms
                // banks 3000.
                stateInfo.connectedTimeMs = getConnectedTimeMs();
                stateInfo.state = newState;
                stateInfo.stateSinceMs = TimeUtils.nowMs();
                notifyStateChanged(newState, oldState);
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        updateState(ConnectionState.CONNECTED);
    }

    @Override
    public void onConnecting() {
        super.onConnecting();
        updateState(ConnectionState.CONNECTING);
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        updateState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onDisconnecting() {
        super.onDisconnecting();
        updateState(ConnectionState.DISCONNECTING);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    public long getConnectedTimeMs() {
        synchronized (stateInfo) {
            long connectedTimeMs = stateInfo.connectedTimeMs;
            // Example: 3000 ms banked and connected again for 500 ms gives 3500. In any other
            // state only the banked total is returned.
            if (stateInfo.state == ConnectionState.CONNECTED) {
                connectedTimeMs += TimeUtils.msSince(stateInfo.stateSinceMs);
            }
            return connectedTimeMs;
        }
    }

    public void onRssi(int rssi) {
        LogHelper.info2("Conn_Helper", "onRssi", rssi);

        synchronized (stateInfo) {
            stateInfo.rssi = rssi;

            Iterator iterator = listeners.iterator();
            if (iterator.hasNext()) {
                android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                throw null;
            }
        }
    }

    public void requestConnection() {
        // Only the first call posts a capability request to the host.
        registerCapability(MessageType.Connection);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
