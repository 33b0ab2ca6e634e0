/*
 * Chains a success continuation onto a task. When the source task completes, onComplete hands it
 * to a ContinueRunnable on the stored executor. The success, failure and cancel callbacks, fed by
 * the task the continuation returns, finish the completion source with a result, an exception or a
 * cancel. The continuation is reached through the static getContinuation.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class SuccessContinuationListener<TResult, TContinuationResult>
        implements OnSuccessListener<TContinuationResult>,
        OnFailureListener,
        OnCanceledListener,
        OnCompleteListener<TResult> {
    private final Executor executor;
    private final SuccessContinuation<TResult, TContinuationResult> continuation;
    private final CompletionSource<TContinuationResult> completionSource;

    @Override
    public final void onCanceled() {
        // No result or exception is set here, so the continuation task ends canceled.
        this.completionSource.setCanceled();
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Moves the continuation onto the stored executor instead of running it on the thread that
        // delivered the completion.
        this.executor.execute(new ContinueRunnable(this, task));
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }

    @Override
    public final void onFailure(Exception exc) {
        this.completionSource.setException(exc);
    }

    public SuccessContinuationListener(Executor executor, SuccessContinuation<TResult, TContinuationResult>
            continuation, CompletionSource<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * Static accessor that reads the private continuation field of the given listener.
     */
    static SuccessContinuation getContinuation(SuccessContinuationListener listener) {
        return listener.continuation;
    }
}
