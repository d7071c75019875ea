/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.IAntChannelCommunicator;
import com.dsi.ant.channel.ipc.IAntChannelProviderCommunicator;

/** Hands out ANT channels. */
public class AntChannelProvider {

    private final IAntChannelProviderCommunicator communicator;

    public AntChannelProvider(IAntChannelProviderCommunicator communicator) {
        this.communicator = communicator;
    }

    private static AntChannel wrap(IAntChannelCommunicator channel) throws ChannelNotAvailableException {
        if (channel == null) {
            throw new ChannelNotAvailableException("no channel available");
        }
        return new AntChannel(channel);
    }

    /** Acquires a channel on a predefined network. */
    public AntChannel a(Context context, PredefinedNetwork network, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return wrap(communicator.acquireChannelForNetworkNumber(context, network.getNetworkNumber(), desired, required, new Bundle()));
    }

    /** Acquires a channel on a private network. */
    public AntChannel b(Context context, NetworkKey key, Capabilities required, Capabilities desired)
            throws ChannelNotAvailableException, RemoteException, UnsupportedFeatureException {
        return wrap(communicator.acquireChannel(context, key, desired, required, new Bundle()));
    }

    /** Number of channels available. */
    public int c() throws RemoteException {
        return communicator.getAvailableChannelCount(null);
    }
}
