package ant.service;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import app.log.TagLogger;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * One ANT channel acquired from the shared service for a {@link ChannelRequest}. Received data
 * and channel events go to the subclass on the radio's thread.
 */
public abstract class BaseChannel implements IAntChannelEventHandler {

    protected final ChannelRequest channelRequest;
    protected final Handler handler;

    /** The open channel, null while none is held; guarded by itself. */
    private final AcquiredChannel[] channel = new AcquiredChannel[1];

    protected BaseChannel(ChannelRequest channelRequest, Handler handler) {
        this.channelRequest = channelRequest;
        this.handler = handler;
    }

    protected abstract TagLogger getLogger();

    /** Called once the channel is released. */
    protected abstract void onStop();

    protected abstract void onChannelEvent(EventCode eventCode);

    protected abstract void onDataMessage(DataMessage dataMessage);

    /** Called before the channel opens. */
    protected abstract void onReset();

    /**
     * Acquires and opens the channel.
     *
     * @return false when no channel could be had, as when no ANT radio is bound
     */
    public boolean requestAccess(Context context) {
        AcquiredChannel acquired = AntServiceFacade.acquireChannel(context, channelRequest, null, this);
        if (acquired == null) {
            getLogger().warn("requestAccess no channel", channelRequest);
            return false;
        }
        try {
            if (channelRequest.getProximityLevel() > 0) {
                acquired.setProximitySearch(channelRequest.getProximityLevel());
            }
        } catch (RemoteException | AntCommandFailedException e) {
            getLogger().warn("requestAccess setProximitySearch", e);
        }
        onReset();
        synchronized (channel) {
            channel[0] = acquired;
        }
        acquired.open();
        getLogger().info("requestAccess open", channelRequest);
        return true;
    }

    /** Closes and releases the channel on the handler's thread. */
    public void releaseAccess() {
        final AcquiredChannel released;
        synchronized (channel) {
            released = channel[0];
            channel[0] = null;
        }
        if (released == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                released.release();
                getLogger().info("releaseAccess released");
                onStop();
            }
        });
    }

    /** The open channel, or null. */
    protected AcquiredChannel getChannel() {
        synchronized (channel) {
            return channel[0];
        }
    }

    /** The network this channel listens on. */
    protected NetworkType getDeviceType() {
        return channelRequest.getNetworkType();
    }

    protected void logMessage(String text) {
        getLogger().info(text);
    }

    /** The RSSI appended to a data message, or null. */
    protected static Rssi extractRssi(DataMessage dataMessage) {
        ExtendedData extendedData = dataMessage.j();
        return extendedData != null ? extendedData.getRssi() : null;
    }

    static String describe(AntCommandFailedException e) {
        return "AntCommandFailedException " + e.getMessage();
    }

    @Override
    public void onReceiveMessage(MessageFromAntType type, AntMessageParcel message) {
        switch (type) {
            case BROADCAST_DATA:
            case ACKNOWLEDGED_DATA:
            case BURST_TRANSFER_DATA:
                onDataMessage(new DataMessage(message));
                break;
            case CHANNEL_EVENT:
                // Content: channel number, id of the message answered (1 for events), event code.
                onChannelEvent(EventCode.fromCode(message.getMessageContent()[2] & 0xFF));
                break;
            default:
                break;
        }
    }

    @Override
    public void onChannelDeath() {
        getLogger().warn("onChannelDeath");
        synchronized (channel) {
            channel[0] = null;
        }
        onChannelEvent(EventCode.CHANNEL_CLOSED);
    }
}
