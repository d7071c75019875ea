package ant.service;

import android.os.RemoteException;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * An acquired and configured ANT channel.
 */
public class AcquiredChannel {

    private final AntChannel channel;

    AcquiredChannel(AntChannel channel) {
        this.channel = channel;
    }

    /** The ANT firmware version of the adapter that holds the channel, or null if unknown. */
    String getVersionString() throws RemoteException {
        try {
            AntMessageParcel version = channel.requestMessage(MessageFromAntType.ANT_VERSION);
            return version != null ? new String(version.getMessageContent(), "US-ASCII").trim() : null;
        } catch (AntCommandFailedException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    void setProximitySearch(int level) throws RemoteException, AntCommandFailedException {
        channel.setProximitySearch(level);
    }

    void open() {
        channel.open();
    }

    /** Closes and releases the channel. */
    void release() {
        try {
            channel.close();
        } catch (RemoteException e) {
            // the service is gone, and the channel with it
        }
        channel.i();
    }

    void sendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        channel.sendAcknowledgedData(data);
    }

    void setBroadcastData(byte[] data) throws RemoteException, AntCommandFailedException {
        channel.setBroadcastData(data);
    }
}
