/*
 * Gives final, empty bodies to five of the six sign-in callbacks, so a subclass only has to
 * implement onAccessChecked and cannot override the others.
 */
package app.signin.callback;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;

public abstract class StubSignInCallbacks extends SignInCallbacksStub {
    @Override
    public final void onConnectionResolved(ConnectionResult connectionResult, zaa zaa) {
    }

    @Override
    public final void onSignOutComplete(Status status) {
    }

    @Override
    public final void onRevokeComplete(Status status) {
    }

    @Override
    public final void onResolveAccount(zag zag) {
    }

    @Override
    public final void onSignInResult(Status status, GoogleSignInAccount googleSignInAccount) {
    }
}
