package app.signin.client;

import com.google.android.gms.common.api.Api;

/**
 * Sign-out callback of one API connection: once the user signed out, the connection's
 * client is disconnected (SignOutDisconnectTask).
 */
final class SignOutClient {
    /**
     * The connection whose client is disconnected once the user signed out.
     */
    final Connection manager;

    SignOutClient(Connection manager) {
        this.manager = manager;
    }

    /** A connection to one API, holding its client. */
    static final class Connection {
        /**
         * The client that SignOutDisconnectTask disconnects.
         */
        final Api.Client logger;

        Connection(Api.Client logger) {
            this.logger = logger;
        }
    }
}
