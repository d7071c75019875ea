/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;

import java.util.Collection;

public class AntAdapterProvider {

    private final AntAdapterProviderCommunicatorAidl communicator;

    public AntAdapterProvider(AntAdapterProviderCommunicatorAidl communicator) {
        this.communicator = communicator;
    }

    /** Info of the available adapters. */
    public Collection a(Context context) throws RemoteException, ChannelNotAvailableException {
        return communicator.getAdapterInfo(context);
    }
}
