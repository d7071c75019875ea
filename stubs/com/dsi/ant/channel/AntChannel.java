/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * One acquired ANT channel; every call goes to the channel's communicator. A failed command is
 * reported by the communicator under "error" in the call's Bundle.
 */
public class AntChannel {

    private final IAntChannelCommunicator communicator;

    AntChannel(IAntChannelCommunicator communicator) {
        this.communicator = communicator;
    }

    private static void check(Bundle saveCallId) throws AntCommandFailedException {
        if (saveCallId.containsKey("error")) {
            throw new AntCommandFailedException(String.valueOf(saveCallId.get("error")));
        }
    }

    /** Sets the adapter event handler. */
    public void l(IAntAdapterEventHandler handler) {
        communicator.setAdapterEventHandler(handler);
    }

    /** Sets the channel event handler. */
    public void o(IAntChannelEventHandler handler) {
        communicator.setChannelEventHandler(handler);
    }

    /** Assigns the channel. */
    public void b(ChannelType type, ExtendedAssignment extendedAssignment) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.assign(type, extendedAssignment, saveCallId);
        check(saveCallId);
    }

    /** Turns on extended data (channel id, RSSI) in received messages. */
    public void f() throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setRxExtendedMessages(saveCallId);
        check(saveCallId);
    }

    /** Sets the channel id searched for. */
    public void v(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setChannelId(channelId, saveCallId);
        check(saveCallId);
    }

    /** Sets the message period in 1/32768 s. */
    public void t(int period) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setChannelPeriod(period, saveCallId);
        check(saveCallId);
    }

    /** Sets the RF frequency as an offset from 2400 MHz. */
    public void u(int frequency) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setRfFrequency(frequency, saveCallId);
        check(saveCallId);
    }

    /** Sets the low priority search timeout. */
    public void x(LowPrioritySearchTimeout timeout) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setLowPrioritySearchTimeout(timeout, saveCallId);
        check(saveCallId);
    }

    /** Sets the library configuration. */
    public void m(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setLibConfig(libConfig, saveCallId);
        check(saveCallId);
    }

    public void setProximitySearch(int searchThreshold) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.setProximitySearch(searchThreshold, saveCallId);
        check(saveCallId);
    }

    public void open() {
        communicator.open();
    }

    public void close() throws RemoteException {
        communicator.close();
    }

    /** Releases the channel. */
    public void i() {
        communicator.unassign();
    }

    public void sendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.sendAcknowledgedData(data, saveCallId);
        check(saveCallId);
    }

    public void setBroadcastData(byte[] data) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        communicator.sendBroadcastData(data, saveCallId);
        check(saveCallId);
    }

    public AntMessageParcel requestMessage(MessageFromAntType type) throws RemoteException, AntCommandFailedException {
        Bundle saveCallId = new Bundle();
        AntMessageParcel parcel = communicator.requestMessage(type, saveCallId);
        check(saveCallId);
        return parcel;
    }
}
