/*
 * Relays outcomes into a CompletionSource for a continuation whose result is itself a task.
 * onComplete posts a ContinuationRunnable with the finished task to the executor. The success,
 * failure and cancel callbacks copy the outcome of whatever task this object is registered on into
 * the completion source, as a result, an exception or a cancellation. Unlike the single-outcome
 * listeners here, no lock or null test guards any of these calls.
 */
package app.tasks;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationListener<TResult, TContinuationResult>
        implements OnSuccessListener<TContinuationResult>,
        OnFailureListener,
        OnCanceledListener,
        OnCompleteListener {
    private final Executor executor;
    private final Continuation<TResult, Task<TContinuationResult>> continuation;
    private final CompletionSource<TContinuationResult> completionSource;

    @Override
    public final void onCanceled() {
        this.completionSource.setCanceled();
    }

    @Override
    public final void onComplete(Task task) {
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }

    @Override
    public final void onFailure(Exception exc) {
        this.completionSource.setException(exc);
    }

    public ContinuationListener(Executor executor, Continuation<TResult, Task<TContinuationResult>>
            continuation, CompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * Static accessors expose the continuation and completion source to code outside this class.
     */
    static Continuation getContinuation(ContinuationListener listener) {
        return listener.continuation;
    }

    static CompletionSource getCompletionSource(ContinuationListener listener) {
        return listener.completionSource;
    }
}
