/*
 * Base class whose connection hooks throw AbstractMethodError, so a subclass must override
 * onConnected and onConnectionFailed before they are ever invoked.
 */
package app.signin.client;

import com.google.android.gms.common.ConnectionResult;

public class StubConnectionCallbacks extends com.google.android.gms.common.api.internal.d_2 {
    protected void onConnected() {
        throw new AbstractMethodError();
    }

    protected void onConnectionFailed(ConnectionResult connectionResult, int subcode) {
        throw new AbstractMethodError();
    }

    protected StubConnectionCallbacks() {
        // Passes null to the superclass constructor.
        super(null);
    }
}
