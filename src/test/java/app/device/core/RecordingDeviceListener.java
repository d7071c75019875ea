/*
 * Test double for a device listener that keeps connection states in arrival order and reported
 * message types as a set, ignoring errors, messages and command notices. It reports every
 * transport as unsupported. It answers each discovery request with hardware-not-supported for
 * every channel asked for, and counts the requests so a test can check how often discovery was
 * tried.
 */
package app.device.core;

import app.capability.SensorMessages;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.Transport;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/** Records what a device reports; discovery is refused as on a phone without that radio. */
public class RecordingDeviceListener implements AbstractDevice.DeviceListener {

    /**
     * Copy-on-write collections and an atomic counter let a test read these while callbacks add to
     * them from other threads.
     */
    public final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    public final Set<SensorMessages.MessageType> capabilities = new CopyOnWriteArraySet<>();
    public final AtomicInteger discoveryRequests = new AtomicInteger();

    @Override
    public void onDataChanged(AbstractDevice device, SensorMessages.MessageType msgType) {
        capabilities.add(msgType);
    }

    @Override
    public void onStateChanged(AbstractDevice device, ConnectionState state) {
        states.add(state);
    }

    @Override
    public void onError(AbstractDevice device, DeviceError error) {
    }

    @Override
    public void onMessage(AbstractDevice device, String title, String msg) {
    }

    @Override
    public boolean isSupported(Transport transport) {
        return false;
    }

    @Override
    public CommandResult sendCommand(DiscoveryListener discoveryListener, Transport... channels) {
        discoveryRequests.incrementAndGet();
        // One status per requested transport. A transport named twice keeps a single entry, and no
        // channels gives an empty result.
        Map<Transport, CommandResult.DiscoveryStatus> statuses = new EnumMap<>(Transport.class);
        for (Transport channel : channels) statuses.put(channel, CommandResult.DiscoveryStatus.HARDWARE_NOT_SUPPORTED);
        return new CommandResult(statuses);
    }

    @Override
    public void onCommand(DiscoveryListener discoveryListener) {
    }
}
