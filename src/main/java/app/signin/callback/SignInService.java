/*
 * Binder interface with one signIn call that sends a zai request and a callbacks object to a
 * remote service.
 */
package app.signin.callback;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zai;

public interface SignInService extends IInterface {
    void signIn(zai zai, SignInCallbacks signInCallbacks) throws RemoteException;
}
