package app.ipc.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

	private final IBinder binder;

	private final String descriptor;

	protected RemoteProxy(IBinder binder0, String descriptor0) {
		binder = binder0;
		descriptor = descriptor0;
	}

	@Override
	public final IBinder asBinder() {
		return binder;
	}

	protected final Parcel obtainRequestParcel() {
		Parcel p = Parcel.obtain();
		// Writes the interface token first, so the receiving stub can check it before reading
		// arguments.
		p.writeInterfaceToken(descriptor);
		return p;
	}

	/**
	 * The request is always recycled here. On any failure the reply is also recycled before
	 * rethrowing; otherwise the caller owns the reply and must recycle it.
	 */
	protected final Parcel transactAndRead(int code, Parcel request) throws RemoteException {
		Parcel reply = Parcel.obtain();

		try {
			binder.transact(code, request, reply, 0);
			reply.readException();
		} catch (RuntimeException | RemoteException e) {
			reply.recycle();
			throw e;
		} finally {
			request.recycle();
		}

		return reply;
	}
}
