package app.signin.callback;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zaj;

public interface SignInService extends IInterface {
    void signIn(zaj zaj, SignInCallbacks signInCallbacks) throws RemoteException;
}
