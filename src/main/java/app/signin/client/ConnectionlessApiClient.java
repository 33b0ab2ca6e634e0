package app.signin.client;

import android.os.Looper;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

public final class ConnectionlessApiClient<O extends com.google.android.gms.common.api.a_2.d_2> extends ApiCallBase {
    @NotOnlyInitialized
    private final com.google.android.gms.common.api.b_2<O> client;

    public ConnectionlessApiClient(com.google.android.gms.common.api.b_2<O> client) {
        super("Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.");
        this.client = client;
    }

    @Override
    public final Looper getLooper() {
        return client.i();
    }
}
