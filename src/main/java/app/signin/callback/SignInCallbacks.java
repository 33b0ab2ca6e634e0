/*
 * Declares the six callbacks a remote sign-in service calls back with: access check, connection
 * resolution, account resolution, revoke, sign-in result and sign-out. SignInCallbacksStub maps
 * incoming binder transactions onto them.
 */
package app.signin.callback;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public interface SignInCallbacks extends IInterface {
    void onAccessChecked(zak zak);

    void onConnectionResolved(ConnectionResult connectionResult, zaa zaa);

    void onResolveAccount(zag zag);

    void onRevokeComplete(Status status);

    void onSignInResult(Status status, GoogleSignInAccount googleSignInAccount);

    void onSignOutComplete(Status status);
}
