/*
 * Declares the operations used to set up and drive one ANT channel without depending on how calls
 * reach it. These cover assignment, ID, period and frequency setup, opening and closing, sending
 * data, requesting messages, and search and buffer settings. Twelve of the methods take a Bundle
 * named saveCallId, and most declare RemoteException, so an implementation can report remote
 * failures to the caller.
 */
package com.dsi.ant.channel.ipc;

import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Communicator for an ANT Channel regardless of the underlying communications mechanism.
 */
public interface IAntChannelCommunicator {

    void assign(ChannelType type, ExtendedAssignment extendedAssignment, Bundle saveCallId)
        throws RemoteException;

    void setChannelId(ChannelId channelId, Bundle saveCallId) throws RemoteException;

    void setChannelPeriod(int messagePeriod, Bundle saveCallId) throws RemoteException;

    void setRfFrequency(int rfFrequency, Bundle saveCallId) throws RemoteException;

    /**
     * open, unassign and the two handler setters declare no checked exception, unlike close and
     * the configuration calls.
     */
    void open();

    void close() throws RemoteException;

    void unassign();

    /**
     * Only this send call names its Bundle extraData rather than saveCallId.
     */
    void sendAcknowledgedData(byte[] data, Bundle extraData) throws RemoteException;

    void sendBroadcastData(byte[] data, Bundle saveCallId) throws RemoteException;

    /**
     * Registering a handler declares no RemoteException, so callers need no remote-failure
     * handling here.
     */
    void setChannelEventHandler(IAntChannelEventHandler handler);

    /**
     * The reply comes back to the caller as an AntMessageParcel rather than through a handler.
     */
    AntMessageParcel requestMessage(MessageFromAntType messageType, Bundle saveCallId) throws RemoteException;

    Capabilities getCapabilities() throws RemoteException;
    
    void setAdapterEventHandler(IAntAdapterEventHandler handler);

    void setLibConfig(LibConfig libConfig, Bundle saveCallId) throws RemoteException;

    void setProximitySearch(int searchThreshold, Bundle saveCallId) throws RemoteException;

    void setHighPrioritySearchTimeout(HighPrioritySearchTimeout highPrioritySearchTimeout,
        Bundle saveCallId) throws RemoteException;

    void setLowPrioritySearchTimeout(LowPrioritySearchTimeout lowPrioritySearchTimeout,
        Bundle saveCallId) throws RemoteException;

    void setEventBufferSettings(EventBufferSettings eventSettings, Bundle saveCallId)
        throws RemoteException;

    /**
     * Takes no setting value besides the Bundle, unlike the other setters.
     */
    void setRxExtendedMessages(Bundle saveCallId) throws RemoteException;

}
