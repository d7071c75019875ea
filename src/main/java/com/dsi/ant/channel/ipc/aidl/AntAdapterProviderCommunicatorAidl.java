package com.dsi.ant.channel.ipc.aidl;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.ChannelNotAvailableException;

import java.util.Collection;

/**
 * AIDL specific AntAdapterProviderCommunicator implementation. * @exclude
 */
public class AntAdapterProviderCommunicatorAidl {

    private IAntServiceGenericAidl aidlService;

    private static final String TAG = AntChannelCommunicatorAidl.class.getSimpleName();

    /**
     * Create an AntAdapterProviderCommunicatorAidl using the given IBinder for to the service.
     * 
     * @param antServiceAsBinder The IBinder connection to the service.
     */
    public AntAdapterProviderCommunicatorAidl(IBinder antServiceAsBinder) {
        // asInterface yields null for a null binder. Failing here means later calls need no null
        // check on aidlService.
        aidlService = IAntServiceGenericAidl.Stub.asInterface(antServiceAsBinder);
        if (aidlService == null) {
            throw new IllegalArgumentException("The given service does not seem to be an "
                + "ANT Adapter Provider which communicates over AIDL.");
        }
    }

    /**
     * Gets the info of the available adapters from the service.
     * @param context Context
     * @return Collection of {@link AdapterInfo} objects
     * 
     * @throws RemoteException if the remote process has exited.
     */
    public Collection getAdapterInfo(Context context) throws RemoteException, ChannelNotAvailableException {

        Message msg = Message.obtain();
        msg.what = AntIpcCommunicatorMessageWhat.ACQUIRE_ADAPTER_INFO.getValue();
        Bundle data = new Bundle();
        data.putInt("com.dsi.channel.data.versioncode", 41400);
        msg.setData(data);
        
        Bundle saveCallId = new Bundle();
        AntIpcResult result = aidlService.handleMessage(msg, saveCallId);
        // The Message is recycled once handleMessage returns, so it must not be read after this.
        msg.recycle();
        Collection adapterInfoCollection;
        
        
        Bundle receivedData = result.getData();
        // The class loader must be set before containsKey, because the first access unparcels the
        // Bundle and needs the exception class then.
        saveCallId.setClassLoader(ChannelNotAvailableException.class.getClassLoader());
        // Failure is reported through saveCallId under "error", not through the result, and is
        // rethrown as ChannelNotAvailableException.
        if (saveCallId.containsKey("error")) {
            throw (ChannelNotAvailableException)saveCallId.getParcelable("error");  
        } else {
            receivedData.setClassLoader(AdapterInfo.class.getClassLoader()); //needed to unparcel in ArrayList
            // Returns null, not an empty collection, if the key is absent.
            adapterInfoCollection = receivedData.getParcelableArrayList("com.dsi.ant.channel.adapterinfo");
            
        }
        return adapterInfoCollection;
    }

    /**
     * Message codes sent to the service.
     */
    enum AntIpcCommunicatorMessageWhat {
        UNKNOWN(-1),
        ACQUIRE_ADAPTER_INFO(1);
        
        private final int value;
        
        AntIpcCommunicatorMessageWhat(int value) {
            this.value = value;
        }
        private static final AntIpcCommunicatorMessageWhat[] VALUES = values();
        
        int getValue() {
            return value;
        }
    }

}
