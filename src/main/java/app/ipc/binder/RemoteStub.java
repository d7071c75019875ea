/*
 * Base class for the receiving side of a Binder interface. The constructor attaches this object
 * under the given descriptor. onTransact checks the interface token on application transaction
 * codes and then passes the call to handleTransaction, which subclasses override.
 */
package app.ipc.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xffffff are passed to Binder's own handling first. If Binder does not
        // handle them, they fall through to handleTransaction without a token check.
        if (code > 0xffffff) {
            if (super.onTransact(code, data, reply, flags))
                return true;
        } else {
            // Throws SecurityException when the caller's interface token does not match this
            // stub's descriptor, so a mismatched call never reaches handleTransaction.
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        if (this.handleTransaction(code, data, reply, flags))
            return true;

        return false;
    }

    /**
     * Returning false reports the code as unhandled to the Binder framework.
     */
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
