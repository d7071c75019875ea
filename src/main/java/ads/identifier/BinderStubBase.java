package ads.identifier;

import binder.BinderStub;

/**
 * Service side of the advertising id interface.
 */
public abstract class BinderStubBase extends BinderStub {

    protected BinderStubBase() {
        super("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
