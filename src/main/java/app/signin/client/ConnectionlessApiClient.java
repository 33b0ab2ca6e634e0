/*
 * Adapts a GoogleApi to ApiCallBase for connectionless use. It hands the base class a message
 * saying unsupported methods must not be called. getLooper is forwarded to the wrapped client.
 */
package app.signin.client;

import android.os.Looper;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

public final class ConnectionlessApiClient<O extends com.google.android.gms.common.api.Api.ApiOptions> extends ApiCallBase {
    @NotOnlyInitialized
    private final com.google.android.gms.common.api.GoogleApi<O> client;

    public ConnectionlessApiClient(com.google.android.gms.common.api.GoogleApi<O> client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final Looper getLooper() {
        return client.getLooper();
    }
}
