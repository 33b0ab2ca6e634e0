/*
 * Runnable that disconnects the client manager's logger, giving as reason the logger's class name
 * followed by a signed-out note.
 */
package app.signin.client;

final class SignOutDisconnectTask implements Runnable {

    private final SignOutClient client;

    SignOutDisconnectTask(SignOutClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        this.client.manager.logger.disconnect(this.client.manager.logger.getClass().getName().concat(" disconnecting because it was signed out."));
    }
}
