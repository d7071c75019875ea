/*
 * Turns the data and events of one acquired channel into device states and callbacks. Data moves
 * the state to TRACKING, search failures move it back to SEARCHING, and a close moves it to CLOSED
 * or DEAD. Every callback is posted to the handler, never run on the calling thread. Acknowledged
 * sends go one at a time through pendingAck: sendAcknowledgedData claims it, and a TX completed or
 * failed event, a send error or onReset releases it.
 */
package ant.service;

import android.os.Handler;
import android.os.RemoteException;

import app.log.TagLogger;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

/**
 * The channel to one device. It tracks the device state, hands each page and RSSI reading to
 * its callback, and sends one acknowledged message at a time.
 */
public class ChannelManager extends BaseChannel {

    public enum SendResult {
        SUCCESS, FAIL_NOT_CONNECTED, FAIL_BUSY, CANCELLED
    }

    public interface Callback {
        void onStateChanged(DeviceState deviceState);

        void onMessage(byte[] message);

        void onAckResult(Object obj, boolean result);

        void onRssi(int rssi);
    }

    private final Callback callback;
    private final TagLogger log;

    /** Device state and the key of the acknowledged message in flight; guarded by this. */
    private DeviceState deviceState = DeviceState.SEARCHING;
    /**
     * Holds the caller's key until the radio reports the transfer, and while it is non-null
     * another send returns FAIL_BUSY. A null key leaves the slot free, so that send neither blocks
     * others nor gets an onAckResult.
     */
    private Object pendingAck;

    public ChannelManager(ChannelRequest channelRequest, Callback callback, String tag, Handler handler) {
        super(channelRequest, handler);
        this.callback = callback;
        this.log = new TagLogger("ANTChannelManager-" + tag);
    }

    @Override
    protected TagLogger getLogger() {
        return log;
    }

    public synchronized DeviceState getDeviceState() {
        return deviceState;
    }

    private void setDeviceState(final DeviceState newState) {
        synchronized (this) {
            // Repeated states are dropped: every data message calls this with TRACKING, but
            // onStateChanged fires only for the first message after SEARCHING.
            if (deviceState == newState) return;
            log.info("setDeviceState", deviceState, "to", newState);
            deviceState = newState;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStateChanged(newState);
            }
        });
    }

    public SendResult sendAcknowledgedData(Object obj, byte[] data) {
        AcquiredChannel channel = getChannel();
        if (channel == null) {
            return SendResult.FAIL_NOT_CONNECTED;
        }
        // The check and the claim share one lock, so two senders cannot both pass the null test.
        synchronized (this) {
            if (pendingAck != null) {
                return SendResult.FAIL_BUSY;
            }
            pendingAck = obj;
        }
        try {
            channel.sendAcknowledgedData(data);
            // SUCCESS means only that the message was handed over; whether it was delivered
            // arrives later through onAckResult.
            return SendResult.SUCCESS;
        } catch (RemoteException e) {
            log.error("sendAcknowledgedData", e);
            // The slot is freed here so that the next send is not refused as busy.
            clearPendingAck();
            return SendResult.FAIL_NOT_CONNECTED;
        } catch (AntCommandFailedException e) {
            log.error("sendAcknowledgedData", describe(e));
            clearPendingAck();
            return SendResult.CANCELLED;
        }
    }

    private synchronized Object clearPendingAck() {
        Object obj = pendingAck;
        pendingAck = null;
        return obj;
    }

    public void setBroadcast(byte[] data) {
        AcquiredChannel channel = getChannel();
        if (channel == null) {
            return;
        }
        try {
            channel.setBroadcastData(data);
        } catch (RemoteException e) {
            log.error("setBroadcast", e);
        } catch (AntCommandFailedException e) {
            log.error("setBroadcast", describe(e));
        }
    }

    @Override
    protected void onReset() {
        // Runs before the channel opens; it drops any key left from an earlier session, and that
        // key's result is then never posted.
        clearPendingAck();
        setDeviceState(DeviceState.SEARCHING);
    }

    @Override
    protected void onStop() {
        setDeviceState(DeviceState.CLOSED);
    }

    @Override
    protected void onDataMessage(DataMessage dataMessage) {
        setDeviceState(DeviceState.TRACKING);
        final byte[] payload = dataMessage.getPayload();
        // Null when no RSSI is attached to the message, in which case onRssi is skipped.
        final Rssi rssi = extractRssi(dataMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMessage(payload);
                if (rssi != null && rssi.a() == Rssi.RssiMeasurementType.DBM) {
                    callback.onRssi(AntServiceBinder.applyRssiBias(rssi.b()));
                }
            }
        });
    }

    @Override
    protected void onChannelEvent(EventCode eventCode) {
        switch (eventCode) {
            case TRANSFER_TX_COMPLETED:
            case TRANSFER_TX_FAILED:
                // Reading and clearing the key in one step means an event with no send pending, or
                // a second event for the same send, posts nothing.
                final Object obj = clearPendingAck();
                final boolean result = eventCode == EventCode.TRANSFER_TX_COMPLETED;
                if (obj != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAckResult(obj, result);
                        }
                    });
                }
                break;
            case RX_FAIL_GO_TO_SEARCH:
            case RX_SEARCH_TIMEOUT:
                setDeviceState(DeviceState.SEARCHING);
                break;
            case CHANNEL_CLOSED:
                // After releaseAccess or onChannelDeath the reference is already null, which gives
                // CLOSED. A close that arrives while the channel is still held gives DEAD.
                setDeviceState(getChannel() == null ? DeviceState.CLOSED : DeviceState.DEAD);
                break;
            default:
                break;
        }
    }
}
