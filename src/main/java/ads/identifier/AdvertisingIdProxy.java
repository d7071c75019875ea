/*
 * Client-side binder proxy for the advertising-id service. Each call builds a request parcel that
 * starts with the interface token, sends it under a fixed transaction code through
 * transactAndRead, reads one value from the reply and recycles the reply. The request parcel is
 * recycled inside transactAndRead, so each method owns and frees only the reply.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends RemoteProxyBase implements AdvertisingIdService {

    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel parcel = obtainTokenParcel();
        // Transaction code 1 returns the id as a string. If the call fails, the reply has already
        // been recycled and the exception simply propagates.
        Parcel reply = transactAndRead(1, parcel);
        String value = reply.readString();
        reply.recycle();
        return value;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel parcel = obtainTokenParcel();
        // Transaction code 6 returns the limit-ad-tracking flag, read with the same ParcelUtils
        // boolean helper that writes it.
        Parcel reply = transactAndRead(6, parcel);
        boolean enabled = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return enabled;
    }

    @Override
    public final boolean setLimitAdTracking(boolean enabled) throws RemoteException {
        Parcel parcel = obtainTokenParcel();
        // The argument is ignored; true is always sent.
        ParcelUtils.writeBoolean(parcel, true);
        // Transaction code 2 carries the boolean written after the token, and its reply holds one
        // boolean.
        Parcel reply = transactAndRead(2, parcel);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
