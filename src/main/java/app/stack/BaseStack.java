package app.stack;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import app.bike.ConnectionParams;
import app.command.CommandResult.DiscoveryStatus;
import app.command.DiscoveryListener;
import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.sensor.SensorConnection;
import app.sensor.SensorConnection.SensorConnectionListener;
import app.sensor.SensorConnectionSet;

/**
 * One transport: its hardware state, its discovery and the connections made through it.
 */
public abstract class BaseStack {

    /**
     * The stacks' owner: it hears hardware changes and discovered devices, and starts and stops
     * the discovery that a connection asks for.
     */
    public interface StackListener extends DiscoveryListener, SensorConnectionSet.SensorConnectionSetListener {

        void onHardwareStateChanged(BaseStack stack, HardwareState state);
    }

    protected final Context context;

    protected final StackListener listener;

    private final SensorConnectionSet connections;

    protected BaseStack(Context context, StackListener listener) {
        this.context = context;
        this.listener = listener;
        this.connections = new SensorConnectionSet(context, getClass().getSimpleName(), listener);
    }

    protected Context getContext() {
        return context;
    }

    protected abstract TagLogger getLogger();

    public abstract HardwareState getHardwareState();

    public abstract Transport getStackType();

    /**
     * Starts discovery when the set holds this stack's transport, writing its status into the
     * map, and stops it otherwise.
     */
    public abstract void updateDiscovery(Set<Transport> activeTransports, Map<Transport, DiscoveryStatus> discoveryStatusMap);

    public abstract void getDiscoveredDevices(Set<ConnectionParams> devices);

    /**
     * The connection to the device, made on the first request and shared by later ones.
     */
    public SensorConnection createSensorConnection(ConnectionParams connectionParams, CruxTrackCfg cruxTrackCfg,
                                                   SensorConnectionListener listener, int sessionId) {
        getLogger().info("createSensorConnection", connectionParams);
        return connections.requestConnection(connectionParams, cruxTrackCfg, sessionId, listener);
    }

    public Collection<SensorConnection> getConnections() {
        return connections.getConnections();
    }

    public void shutdown() {
        getLogger().info("shutdown");
        connections.disconnectAll();
    }
}
