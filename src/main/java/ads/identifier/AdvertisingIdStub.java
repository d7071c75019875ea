/*
 * Turns a raw binder into an AdvertisingIdService. It returns the same-process implementation
 * registered under the service descriptor when there is one, and otherwise wraps the binder in an
 * AdvertisingIdProxy.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdStub extends BinderStubBase implements AdvertisingIdService {

    public static AdvertisingIdService asInterface(IBinder binder) {
        // A null binder yields null rather than a proxy, so callers must check the result.
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        // queryLocalInterface finds an object only when the service lives in this process; calls
        // on it then skip parceling entirely.
        if (localInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) localInterface;
        }
        return new AdvertisingIdProxy(binder);
    }
}
