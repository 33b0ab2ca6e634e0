package app.signin.client;

import android.os.Looper;

/**
 * Base of API clients that support none of the client calls:
 * every call fails with an UnsupportedOperationException carrying the given message.
 */
public class ApiCallBase {
    private final String message;

    protected ApiCallBase(String message) {
        this.message = message;
    }

    /**
     * Always throws, with the message given to the constructor.
     */
    public Looper getLooper() {
        throw new UnsupportedOperationException(message);
    }
}
