/*
 * Receives sign-in callback transactions over a binder under the ISignInCallbacks descriptor and
 * unpacks each one by its transaction code. Each handled code reads its parcelables in a fixed
 * order and then calls enforceNoDataAvail on the parcel. Only code 8 passes its result on, to
 * onSignInComplete; codes 3, 4, 6, 7 and 9 are read and then discarded. Unknown codes return
 * false, and handled ones write a no-exception reply and return true.
 */
package signin.stub;

import android.os.Parcel;

import binder.BinderStub;
import binder.ParcelCodec;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbackStub
        extends BinderStub
        implements SignInCallbacks {

    public SignInCallbackStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        ConnectionResult connResult;
        Status status;
        switch (code) {
            case 3: {
                connResult = (ConnectionResult) ParcelCodec.readParcelable(data, ConnectionResult.CREATOR);
                zaa resolveResult = (zaa) ParcelCodec.readParcelable(
                        data, zaa.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 4: {
                status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 6: {
                status = (Status) ParcelCodec.readParcelable(
                        data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 7: {
                status = (Status) ParcelCodec.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount acct = (GoogleSignInAccount) ParcelCodec.readParcelable(
                        data, GoogleSignInAccount.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 8: {
                zak result = (zak) ParcelCodec.readParcelable(data, zak.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                // The subclass callback runs only after the whole parcel has been read and
                // checked.
                onSignInComplete(result);
                break;
            }
            case 9: {
                zag validationResult = (zag) ParcelCodec.readParcelable(
                        data, zag.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
