/*
 * Turns a task's completion into a call to an OnCanceledListener on a chosen executor. Only
 * cancelled tasks count: onComplete then posts a CancelRunnable, which calls the wrapped listener
 * under this object's lock. The null test is made under the lock before posting, and again by the
 * runnable when it runs.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CancelListener<TResult> implements OnCompleteListener<TResult> {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private OnCanceledListener cancelListener;

    @Override
    public final void onComplete(Task<TResult> task) {
        if (task.isCanceled()) {
            synchronized (lock) {
                if (cancelListener == null) {
                    return;
                }
            }
            executor.execute(new CancelRunnable(this));
        }
    }

    public CancelListener(Executor executor, OnCanceledListener onCanceledListener) {
        this.executor = executor;
        this.cancelListener = onCanceledListener;
    }

    /**
     * Static accessors give the runnable the private listener and lock.
     */
    static OnCanceledListener getCancelListener(CancelListener listener) {
        return listener.cancelListener;
    }

    static Object getLock(CancelListener listener) {
        return listener.lock;
    }
}
