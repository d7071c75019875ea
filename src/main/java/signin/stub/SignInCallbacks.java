/*
 * Binder interface with a single callback that delivers the sign-in result.
 */
package signin.stub;

import android.os.IInterface;

import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onSignInComplete(zak result);
}
