/*
 * Runs one ANT discovery channel for a single network and turns its incoming data messages into
 * sensor sightings. A static factory builds the ChannelRequest for the network and level, and
 * BaseChannel then feeds events in through onChannelEvent and onDataMessage. Each data message is
 * filtered, then its result is posted to the handler. There, a set of ChannelIds guarded by its
 * own lock decides whether a sighting is new before the ResultListener hears about it and about
 * any dBm RSSI. onReset empties that set so every device counts as new again.
 */
package ant.service;

import android.os.Handler;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;

import java.util.HashSet;
import java.util.Set;

import app.bike.AntSensorType;
import app.log.TagLogger;

public class ChannelDiscovery extends BaseChannel {

    /**
     * Receives results on the handler's thread: onDeviceFound fires once per ChannelId until
     * onReset, and onRssiFound fires on every accepted message that carries a dBm reading.
     */
    private final ResultListener listener;
    private final SeenDevices seenDevices = new SeenDevices();
    private final TagLogger log;

    /**
     * The level is passed unchanged to ChannelRequest; the three factories differ only in which
     * ChannelRequest method they call.
     */
    public static ChannelDiscovery createPioneer(ResultListener listener, int level, Handler handler) {
        ChannelRequest channelRequest = ChannelRequest.pioneer(level);
        return new ChannelDiscovery(channelRequest, listener, handler);
    }

    public static ChannelDiscovery createAntPlus(ResultListener listener, int level, Handler handler) {
        ChannelRequest channelRequest = ChannelRequest.antPlus(level);
        return new ChannelDiscovery(channelRequest, listener, handler);
    }

    public static ChannelDiscovery createShimano(ResultListener listener, int level, Handler handler) {
        ChannelRequest channelRequest = ChannelRequest.shimano(level);
        return new ChannelDiscovery(channelRequest, listener, handler);
    }

    /**
     * onDeviceFound is only ever called here with isNew true, since it is sent only when the
     * ChannelId was not already in the seen set; in both callbacks the third argument carries
     * channelId.d().
     */
    interface ResultListener {
        void onDeviceFound(AntSensorType type, int deviceNumber, int manufacturerId, boolean isNew);
        void onRssiFound(AntSensorType type, int deviceNumber, int manufacturerId, int rssi);
    }

    private ChannelDiscovery(ChannelRequest channelRequest,
                             ResultListener listener,
                             Handler handler) {
        super(channelRequest, handler);
        this.listener = listener;
        // The tag includes the channel number so that logs from several discovery channels can be
        // told apart; toString returns the same tag.
        this.log = new TagLogger("ANTChannelManagerDiscovery-" + channelRequest.getChannelNumber());
    }

    @Override
    protected TagLogger getLogger() {
        return log;
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onChannelEvent(final EventCode eventCode) {
        final String eventText = "onAntReceiveChannelEventMessage " + eventCode;
        // Only CHANNEL_CLOSED is acted on, and only by logging on the handler thread; other event
        // codes fall through with no effect.
        switch (eventCode) {
            case CHANNEL_CLOSED:
                log.info(">> Thread releaseAccess in onAntReceiveChannelEvent");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        log.info("<< Thread releaseAccess in onAntReceiveChannelEvent");
                        logMessage(eventText);
                    }
                });
                break;
        }
    }

    @Override
    protected void onDataMessage(DataMessage dataMessage) {
        final String header = "onAntReceiveDataMessage " + dataMessage.h();

        // Each check below drops the message with a log line, so only a message that passes all of
        // them (with a ChannelId, an RSSI from extractRssi and a supported sensor type) reaches
        // the listener.
        if (!dataMessage.l()) {
            log.verbose(header, "no extended");
            return;
        }

        final ExtendedData extendedData = dataMessage.j();
        if (extendedData == null) {
            log.verbose(header, "missing extended");
            return;
        }

        final ChannelId channelId = extendedData.a();
        if (channelId == null) {
            log.warn(header, "no channelId");
            return;
        }

        final Rssi rssi = extractRssi(dataMessage);
        if (rssi == null) {
            log.warn(header, "no rssi");
            return;
        }

        // get the sensor type
        final int manufacturerId = channelId.b();
        // The sensor type comes from this channel's device type together with channelId.b(); a
        // null result means the pair is not supported, and the message is dropped.
        final AntSensorType type = AntSensorType.fromDeviceType(getDeviceType(), manufacturerId);
        if (type == null) {
            log.warn(header, "unsupported deviceType", manufacturerId, channelId, rssi);
            return;
        }

        // broadcast back into own thread and callback
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The seen-set check and both callbacks run on the handler thread; the lock is
                // still taken because onReset also locks the set before clearing it.
                final int deviceNumber = channelId.a();
                final int deviceType = channelId.d();
                final String sensor = type + ":" + deviceNumber + ":" + deviceType;
                synchronized (seenDevices) {
                    // Set.add returns false for a ChannelId already present, so repeat messages
                    // from one device skip onDeviceFound but still go on to the RSSI step.
                    if (seenDevices.devices.add(channelId)) {
                        log.debug(header, "device found", sensor);
                        listener.onDeviceFound(type, deviceNumber, deviceType, true);
                    }
                    // extract the rssi value if it has it
                    final Rssi.RssiMeasurementType rssiMeasurementType = rssi.a();
                    // Readings of any measurement type other than DBM are not reported.
                    if (Rssi.RssiMeasurementType.DBM == rssiMeasurementType) {
                        final int rssiValue = rssi.b();
                        log.verbose(header, "rssi found", sensor, rssiValue);
                        listener.onRssiFound(type, deviceNumber, deviceType, rssiValue);
                    }
                }
            }
        });
    }

    @Override
    protected void onReset() {
        synchronized (seenDevices) {
            // Once the set is cleared, the next message from each device reports that device as
            // found again.
            seenDevices.devices.clear();
        }
    }

    @Override
    public String toString() {
        return log.getTag();
    }

    /**
     * Wrapper whose instance doubles as the lock object for the set.
     */
    private class SeenDevices {
        final Set<ChannelId> devices = new HashSet<>();
    }
}
