/*
 * Turns a failed task into a call to an OnFailureListener on a chosen executor. A task counts as
 * failed only when it is neither successful nor cancelled, so cancellation never reaches the
 * failure listener. The listener is checked under the lock before a FailureRunnable is posted, and
 * checked again when that runnable runs.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class FailureListener<TResult> implements OnCompleteListener<TResult> {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private OnFailureListener failureListener;

    @Override
    public final void onComplete(Task<TResult> task)
    {
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (lock) {
                if (failureListener == null) {
                    return;
                }
            }
            executor.execute(new FailureRunnable(this, task));
            return;
        }
    }

    public FailureListener(Executor executor, OnFailureListener onFailureListener) {
        this.executor = executor;
        this.failureListener = onFailureListener;
    }

    static OnFailureListener getFailureListener(FailureListener listener) {
        return listener.failureListener;
    }

    static Object getLock(FailureListener listener) {
        return listener.lock;
    }
}
