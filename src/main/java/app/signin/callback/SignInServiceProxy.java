/*
 * Client-side binder proxy that sends signIn requests to a remote ISignInService. It writes the
 * arguments into a request parcel and performs the transaction through the base class.
 */
package app.signin.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.signin.internal.zai;

import app.rpc.support.ParcelHelper;
import app.rpc.support.RemoteProxyBase;

public final class SignInServiceProxy extends RemoteProxyBase implements SignInService {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(zai zai, SignInCallbacks signInCallbacks) throws RemoteException {
        // The request is written first and the callbacks binder second; the receiver must read
        // them in the same order.
        Parcel obtainRequestParcel = obtainRequestParcel();
        ParcelHelper.writeParcelable(obtainRequestParcel, zai);
        ParcelHelper.writeInterface(obtainRequestParcel, signInCallbacks);
        // Code 12 selects signIn on the remote side, and any exception the remote reports is
        // rethrown here.
        transactAndReadException(12, obtainRequestParcel);
    }
}
