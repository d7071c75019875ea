/*
 * Fills a transport slot with a stack that never finds or connects anything: it reports the
 * transport it was built with, HARDWARE_NOT_SUPPORTED, no devices and a null sensor connection.
 * Its updateDiscovery writes no entry into the status map, so its transport gets no discovery
 * status at all.
 */
package app.hardware.stack;

import app.bike.ConnectionParams;
import app.command.CommandResult.DiscoveryStatus;
import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.sensor.SensorConnection;
import app.sensor.SensorConnection.SensorConnectionListener;
import app.stack.BaseStack;

import android.content.Context;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Map;
import java.util.Set;

public class StubStack extends BaseStack {

    private static final TagLogger LOG = new TagLogger("StubStack");

    /**
     * Given by the caller, so one class can cover any transport.
     */
    private final Transport stackType;

    //
    // Live cycle
    //

    public StubStack(Context context, Transport stackType, StackListener listener) {
        super(context, listener);
        this.stackType = stackType;
    }

    //
    // BaseStack
    //

    @Override
    protected TagLogger getLogger() {
        return LOG;
    }

    @Override
    public HardwareState getHardwareState() {
        return HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @Override
    public Transport getStackType() {
        return stackType;
    }

    @Override
    public void updateDiscovery(Set<Transport> activeTransports, Map<Transport, DiscoveryStatus> discoveryStatusMap) {
    }

    @Override
    public void getDiscoveredDevices(Set<ConnectionParams> devices) {
    }

    @Override
    public SensorConnection createSensorConnection(ConnectionParams connectionParams,
                                           CruxTrackCfg cruxTrackCfg, SensorConnectionListener listener, int sessionId) {
        // Every connection request gets null back, so callers must check the result before using
        // it.
        return null;
    }
}
