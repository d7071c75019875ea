/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant.channel.ipc.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

/** Generic message interface of the ANT service. */
public interface IAntServiceGenericAidl extends IInterface {

    String DESCRIPTOR = "com.dsi.ant.channel.ipc.aidl.IAntServiceGenericAidl";

    AntIpcResult handleMessage(Message message, Bundle saveCallId) throws RemoteException;

    abstract class Stub {
        /** The service's interface behind the binder, or null when the binder offers none. */
        public static IAntServiceGenericAidl asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAntServiceGenericAidl ? (IAntServiceGenericAidl) local : null;
        }
    }
}
