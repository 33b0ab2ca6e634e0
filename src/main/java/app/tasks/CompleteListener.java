/*
 * Passes every task outcome, whether success, failure or cancellation, to a wrapped
 * OnCompleteListener on a chosen executor. onComplete checks the wrapped listener under the lock
 * and posts a CompleteRunnable. The runnable checks again under the same lock before calling the
 * listener with the task.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteListener<TResult> implements OnCompleteListener<TResult> {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private OnCompleteListener<TResult> completeListener;

    @Override
    public final void onComplete(Task<TResult> task)
    {
        synchronized (lock) {
            if (completeListener == null)
                 return;
            }
        executor.execute(new CompleteRunnable(this, task));
    }

    public CompleteListener(Executor executor, OnCompleteListener<TResult> callback) {
        this.executor = executor;
        completeListener = callback;
    }

    static OnCompleteListener getCompleteListener(CompleteListener listener)
        {
            return listener.completeListener;
        }

    static Object getLock(CompleteListener listener) {
        return listener.lock;
    }
}
