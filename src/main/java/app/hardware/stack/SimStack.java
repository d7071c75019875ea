/*
 * Supplies a fixed list of simulated devices through the SIM transport. Starting discovery starts
 * a TaskPoller whose task reports nine simulator profiles to the listener, and stopping discovery
 * stops it. Whether the poller is running is the only state: it decides the discovery status
 * returned, whether getDiscoveredDevices lists the same nine profiles, and what isDiscovering
 * answers. Hardware is always reported ready.
 */
package app.hardware.stack;

import app.bike.ConnectionParams;
import app.command.CommandResult.DiscoveryStatus;
import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.log2.TaskPoller;
import app.stack.BaseStack;
import sim.PioneerSimDevice;
import sim.PwrSimDevice;
import sim.PwrSpdCadSimDevice;
import sim.RflktPlusSimDevice;
import sim.RpmCrankSimDevice;
import sim.SimFieldB;
import sim.SimFieldC;
import sim.RpmSpeedSimDevice;
import sim.SimFieldN;

import android.content.Context;

import java.util.Map;
import java.util.Set;

public class SimStack extends BaseStack {

    private static final TagLogger LOG = new TagLogger("SIMStack");

    /**
     * Reports all nine profiles on each run of the poller; this list must stay in step with
     * getDiscoveredDevices, which adds the same objects.
     */
    private final TaskPoller discoverTask = TaskPoller.create(1000, "SIMStack.Discover", new Runnable() {
        @Override
        public void run() {
            listener.onDeviceFound(SimFieldN.profile);
            listener.onDeviceFound(RflktPlusSimDevice.profile);
            listener.onDeviceFound(RpmSpeedSimDevice.profile);
            listener.onDeviceFound(RpmCrankSimDevice.profile);
            listener.onDeviceFound(SimFieldB.profile);
            listener.onDeviceFound(PwrSimDevice.profile);
            listener.onDeviceFound(PwrSpdCadSimDevice.profile);
            listener.onDeviceFound(SimFieldC.profile);
            listener.onDeviceFound(PioneerSimDevice.sensorInfo);
        }
    });

    //
    // Live cycle
    //

    public SimStack(Context context, StackListener listener) {
        super(context, listener);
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
        return HardwareState.HARDWARE_READY;
    }

    @Override
    public Transport getStackType() {
        return Transport.SIM;
    }

    @Override
    public void getDiscoveredDevices(Set<ConnectionParams> devices) {
        // Outside discovery the simulated devices are hidden, so nothing is added.
        if (isDiscovering()) {
            devices.add(SimFieldN.profile);
            devices.add(RpmSpeedSimDevice.profile);
            devices.add(RpmCrankSimDevice.profile);
            devices.add(SimFieldB.profile);
            devices.add(PwrSpdCadSimDevice.profile);
            devices.add(PwrSimDevice.profile);
            devices.add(RflktPlusSimDevice.profile);
            devices.add(SimFieldC.profile);
            devices.add(PioneerSimDevice.sensorInfo);
        }
    }

    @Override
    public void updateDiscovery(Set<Transport> activeTransports, Map<Transport, DiscoveryStatus> discoveryStatusMap) {
        if (activeTransports.contains(Transport.SIM)) {
            // A second start while the poller runs returns DISCOVERY_ALREADY_IN_PROGRESS rather
            // than restarting it.
            discoveryStatusMap.put(Transport.SIM, startDiscovery());
        } else {
            // No status entry is written when SIM is inactive.
            stopDiscovery();
        }
    }

    /**
     * True from startDiscovery until stopDiscovery, as tracked by the poller itself rather than a
     * separate flag.
     */
    public boolean isDiscovering() {
        return discoverTask.isRunning();
    }

    //
    // Discovery
    //

    private DiscoveryStatus startDiscovery() {
        if (!discoverTask.isRunning()) {
            discoverTask.startPolling();
            return DiscoveryStatus.SUCCESS;
        } else {
            return DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
        }
    }

    private void stopDiscovery() {
        // Called on every update where SIM is not active, whether or not the poller is running.
        discoverTask.stopPolling();
    }

}
