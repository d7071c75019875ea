/*
 * Keeps a live picture of the device's sensors. On connect it registers the BoltSensor capability
 * and asks for every sensor status. Status packets are grouped by blob id into
 * SensorStatusReceiver instances, and each finished blob becomes a SensorStatus that is added to
 * or removed from the map in SensorState. Manager status responses are stored there too, and when
 * the manager is neither available nor ready, unpaired sensors are purged. All shared maps are
 * read and changed while holding the sensorState lock, and listeners are notified by posting
 * through MainHandler.
 */
package bfile;

import activity.download.MainHandler;
import registry.SensorRegistry;

import activity.download.ControlPointHelper;

import app.capability.SensorMessages;

import app.collections.FeatureFlags;

import app.log.TagLogger;

import app.status.LookupResult;
import app.status.ResultPredicate;
import app.status.SensorManagerStatus;

import com.ralrevio.connector.packets.Packet;

import result.CommandResult;

import blob.Blob;
import blob.BlobReceiver;

import sensor.PairForgetPackets.PairForgetResponse;
import sensor.SensorManagerStatusPackets.SensorManagerStatusResponse;
import sensor.SensorStatus;
import sensor.SensorStatusPackets;
import sensor.SensorStatusPackets.SensorStatusBlobPacket;
import sensor.StartDiscoveryPackets.StartDiscoveryResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class manages Bolt sensor information.
 */
public class SensorHelper extends ControlPointHelper implements SensorMessages {

    private static final TagLogger L               = new TagLogger("BSensorHelper");

    private final SensorRegistry   pairingHelper   = new SensorRegistry();

    /**
     * Both of its maps are read and changed only while holding this object's lock, including the
     * changes SensorStatusReceiver makes.
     */
    private final SensorState      sensorState     = new SensorState();

    /**
     * CopyOnWriteArraySet gives posted runnables a snapshot to iterate, so clearListeners can run
     * at the same time.
     */
    private final CopyOnWriteArraySet    listeners       = new CopyOnWriteArraySet<>();

    public SensorHelper(ControlPointHost host) {
        // Hands the host and a fixed numeric id to ControlPointHelper.
        super(host, 57379);
    }
    private void notifyPairForgetRsp(final int connectorRequestId, final boolean success, final LookupResult result) {
        // Only the request id and the success flag are logged; the lookup result is captured for
        // the listeners.
        L.verbose("notifyPairForgetRsp", connectorRequestId, success);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    if (success) {
                        throw null;
                    }
                    throw null;
                }
            }
        });
    }
    private void notifySensorManagerStatus(final SensorManagerStatus status) {
        // Receives the whole manager response that onPacket has just stored in sensorState.
        L.verbose("notifySensorManagerStatus", status);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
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
    /**
     * Notify listeners that a SensorStatus has been changed or added.
     */
    private void notifySensorStatus(final ResultPredicate status) {
        // Called for a status that was put into the map, meaning it is paired or active.
        L.verbose("notifySensorStatus", status);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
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
    /**
     * Notify listeners that a SensorStatus has been removed.
     */
    private void notifySensorStatusRemoved(final ResultPredicate status) {
        // Called by onNotConnected, by the purge in onPacket and by SensorStatusReceiver, each
        // time after or just before the entry leaves the map.
        L.verbose("notifySensorStatusRemoved", status);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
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
    private void notifyStartDiscoveryRsp(final CommandResult result) {
        // Carries the result of a start discovery response, type 168.
        L.verbose("notifyStartDiscoveryRsp", result);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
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
    private void notifyStopDiscoveryRsp() {
        // Carries no data; it marks discovery complete, packet type 169.
        L.verbose("notifyStopDiscoveryRsp");
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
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
    @Override
    protected void onConnected() {
        L.info("onDeviceConnected");
        super.onConnected();

        // The full status request is sent right after the capability is registered, so the status
        // map is rebuilt after every connection.
        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltSensor);
            sendGetAllSensorStatus();
        } else {
            L.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }
    @Override
    protected void onNotConnected() {
        L.info("onDeviceNotConnected");
        super.onNotConnected();
        // Every cached sensor is reported as removed before the map is emptied, so listeners never
        // keep a sensor from the previous connection; blob receivers and the stored manager status
        // are left as they are.
        synchronized (sensorState) {
            for (ResultPredicate status : sensorState.sensorStatuses.values()) {
                notifySensorStatusRemoved(status);
            }
            sensorState.sensorStatuses.clear();
        }
    }
    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {

        // sensor pair/forget response
        case 171:
            PairForgetResponse rsp1 = (PairForgetResponse) packet;
            notifyPairForgetRsp(rsp1.getRequestId(), rsp1.isSuccess(), rsp1.getResult());
            break;

        // sensor status blob
        case 170: {
            SensorStatusBlobPacket packet1 = (SensorStatusBlobPacket) packet;
            // A missing blob id means no receiver can be chosen, so the packet is logged and
            // dropped.
            Integer blobId = packet1.getBlobId();
            if (blobId == null) {
                L.error("processPacket", packet1, "getBlobId returned null");
                break;
            }

            synchronized (sensorState) {
                // One receiver per blob id is created on the first packet with that id and reused
                // for the rest; it removes itself when the blob completes or fails, so a later
                // packet with the same id starts a new blob.
                SensorStatusReceiver sensorStatusReceiver = sensorState.blobReceivers.get(blobId);
                if (sensorStatusReceiver == null) {
                    sensorStatusReceiver = new SensorStatusReceiver(blobId);
                    sensorState.blobReceivers.put(blobId, sensorStatusReceiver);
                }

                sensorStatusReceiver.receivePacket(packet1);
            }

            break;
        }

        // sensor manager status response
        case 172: {
            SensorManagerStatusResponse rsp = (SensorManagerStatusResponse) packet;

            // The manager counts as ready when either flag is set; only when both are false are
            // unpaired sensors purged.
            boolean managerReady = rsp.isAvailable() || rsp.isReady();

            synchronized (sensorState) {
                sensorState.sensorManagerStatus = rsp;
                if (!managerReady) {
                    // The explicit iterator allows iterator.remove while looping, which a for-each
                    // over the same map could not do without a ConcurrentModificationException.
                    Iterator<Map.Entry<Integer, ResultPredicate>> iterator = sensorState.sensorStatuses.entrySet().iterator();
                    while (iterator.hasNext()) {
                        SensorStatus status = (SensorStatus) iterator.next().getValue();
                        if (!status.isPaired()) {
                            L.info("processPacket purging unpaired", status);
                            notifySensorStatusRemoved(status);
                            iterator.remove();
                        }
                    }
                }
            }

            // Listeners get the manager status after the lock is released and after any purge
            // notifications have been posted.
            notifySensorManagerStatus(rsp);
            break;
        }

        // start discovery response
        case 168:
            StartDiscoveryResponse rsp2 = (StartDiscoveryResponse) packet;
            notifyStartDiscoveryRsp(rsp2.getResult());
            break;

        // discovery complete
        case 169:
            notifyStopDiscoveryRsp();
            break;

        default:
            break;
        }
    }
    /**
     * Request the status of all sensors from the connected device.
     * 
     * @return true on success.
     */
    public boolean sendGetAllSensorStatus() {
        L.info("sendGetAllSensorStatus");
        // Passes 170, the same packet type that onPacket handles as sensor status blobs, to
        // executeCommand, and returns true or false from the result's isSuccess.
        return executeCommand(SensorStatusPackets.buildGetAllRequest(), 170).isSuccess();
    }
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    private static class SensorState {
        /**
         * Keyed by the id decoded from each SensorStatus; holds only sensors that were paired or
         * active when last reported.
         */
        final Map<Integer, ResultPredicate>           sensorStatuses  = new HashMap<Integer, ResultPredicate>();

        /**
         * Keyed by the blob id from the packet header; entries live only while a blob is being
         * assembled.
         */
        final Map<Integer, SensorStatusReceiver>      blobReceivers   = new HashMap<Integer, SensorStatusReceiver>();

        /**
         * Holds the latest manager response and stays null until the first one arrives; the shown
         * code only writes it.
         */
        SensorManagerStatus                 sensorManagerStatus = null;
    }
    /** Handle SensorStatus messages sent in a Blob. */
    private class SensorStatusReceiver extends BlobReceiver {

        /**
         * The map key under which this receiver is stored; removeBlobReceiver uses it to remove
         * itself.
         */
        private final int blobId;

        private final TagLogger L = new TagLogger("BSensorHelper-SensorStatusReceiver");

        public SensorStatusReceiver(int blobId) {
            this.blobId = blobId;
        }

        @Override
        protected String getLogTag() {
            return L.getTag();
        }

        @Override
        protected void onBlob(Blob blob) {
            // A null result means the blob could not be decoded; it is logged, and nothing in the
            // map changes.
            SensorStatus status = SensorStatusPackets.decodeStatus(blob);

            if (status != null) {
                int id = status.getBlobId();

                synchronized (sensorState) {
                    // A status that is neither paired nor active counts as gone: its entry is
                    // removed and listeners hear of the removal, even when the map never held it.
                    if (status.isPaired() || status.isActive()) {
                        sensorState.sensorStatuses.put(id, status);
                        notifySensorStatus(status);
                    } else {
                        sensorState.sensorStatuses.remove(id);
                        notifySensorStatusRemoved(status);
                    }
                }
            } else {
                L.error("onBlob decodeRsp FAILED");
            }

            // Runs on both the decoded and the undecodable path, so every finished blob frees its
            // map slot.
            removeBlobReceiver();
        }

        @Override
        protected void onBlobDecodeFailed() {
            L.error("onBlobDecodeFailed");
            removeBlobReceiver();
        }

        @Override
        protected void onOutOfSequence(blob.Packet seq, int psn) {
            L.error("onOutOfSequence");
            removeBlobReceiver();
        }

        void removeBlobReceiver() {
            // Takes the same lock as onPacket; Java monitors can be re-entered, so this also works
            // when the calling thread already holds sensorState.
            synchronized (sensorState) {
                sensorState.blobReceivers.remove(blobId);
            }
        }

    }

}
