/*
 * Declares how a caller obtains channels from an ANT channel provider, by network key or by
 * network number. Each request carries both requested and required Capabilities. A separate call
 * counts available channels, and the acquire calls return an IAntChannelCommunicator for the
 * channel.
 */
package com.dsi.ant.channel.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.UnsupportedFeatureException;

/**
 * Communicator for an ANT Channel Provider regardless of the underlying communications mechanism.
 */
public interface IAntChannelProviderCommunicator {

    /**
     * Only this key-based variant also declares UnsupportedFeatureException.
     */
    public IAntChannelCommunicator acquireChannel(Context context, NetworkKey networkKey,
        Capabilities requestedChannelCapabilities, Capabilities requiredChannelCapabilities,
        Bundle bundle) throws RemoteException, UnsupportedFeatureException;

    public IAntChannelCommunicator acquireChannelForNetworkNumber(Context context,
        int networkNumber, Capabilities requestedChannelCapabilities,
        Capabilities requiredChannelCapabilities, Bundle bundle) throws RemoteException;

    public int getAvailableChannelCount(Capabilities requestedChannelCapabilities)
        throws RemoteException;

}
