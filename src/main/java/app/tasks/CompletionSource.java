package app.tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completion source of a continuation task: besides a result or an exception
 * it can also end the task as canceled (through a cancellation token, so the task
 * turns canceled once the main thread has handled the request).
 */
final class CompletionSource<TResult> extends TaskCompletionSource<TResult> {
    private final CancellationTokenSource cancellation;

    CompletionSource() {
        this(new CancellationTokenSource());
    }

    private CompletionSource(CancellationTokenSource cancellation) {
        // The token is tied to the task here, which is what lets setCanceled end the task.
        super(cancellation.getToken());
        this.cancellation = cancellation;
    }

    /**
     * Cancels through the token, not by setting a result.
     */
    public final void setCanceled() {
        cancellation.cancel();
    }
}
