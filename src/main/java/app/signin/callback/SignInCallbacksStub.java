/*
 * Receives binder transactions under the ISignInCallbacks descriptor and turns each one into a
 * call on the matching SignInCallbacks method. The transaction code picks the method, and the
 * arguments are read from the parcel as parcelables. Subclasses supply the callback bodies.
 */
package app.signin.callback;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import app.rpc.support.InterfaceStub;
import app.rpc.support.ParcelHelper;

public abstract class SignInCallbacksStub extends InterfaceStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        // Codes map 3 to connection resolved, 4 to sign-out, 6 to revoke, 7 to sign-in result, 8
        // to access checked and 9 to account resolved. Each method's arguments are read in the
        // order the sender wrote them. An unknown code returns false without writing a reply.
        switch (code) {
            case 3:
                onConnectionResolved(ParcelHelper.readParcelable(parcel, ConnectionResult.CREATOR), ParcelHelper.readParcelable(parcel, zaa.CREATOR));
                break;
            case 4:
                onSignOutComplete(ParcelHelper.readParcelable(parcel, Status.CREATOR));
                break;
            case 6:
                onRevokeComplete(ParcelHelper.readParcelable(parcel, Status.CREATOR));
                break;
            case 7:
                onSignInResult(ParcelHelper.readParcelable(parcel, Status.CREATOR), ParcelHelper.readParcelable(parcel, GoogleSignInAccount.CREATOR));
                break;
            case 8:
                onAccessChecked(ParcelHelper.readParcelable(parcel, zak.CREATOR));
                break;
            case 9:
                onResolveAccount(ParcelHelper.readParcelable(parcel, zag.CREATOR));
                break;
            default:
                return false;
        }
        // Written only after a handled call, so the caller reading the reply sees no exception.
        reply.writeNoException();
        return true;
    }
}
