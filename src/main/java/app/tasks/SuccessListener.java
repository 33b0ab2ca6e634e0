/*
 * Turns a successful task into a call to an OnSuccessListener on a chosen executor; failed and
 * cancelled tasks are ignored. The listener is checked under the lock before a SuccessRunnable is
 * posted. The runnable checks it again under the same lock before passing on the result.
 */
package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class SuccessListener<TResult> implements OnCompleteListener<TResult> {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private OnSuccessListener<? super TResult> successListener;

    @Override
    public final void onComplete(Task<TResult> task)
    {
        if (task.isSuccessful()) {
            synchronized (lock) {
                if (successListener == null) {
                    return;
                }
            }
            executor.execute(new SuccessRunnable(this, task));
        }
    }

    public SuccessListener(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        this.executor = executor;
        this.successListener = onSuccessListener;
    }

    static OnSuccessListener getSuccessListener(SuccessListener listener) {
        return listener.successListener;
    }

    static Object getLock(SuccessListener listener) {
        return listener.lock;
    }
}
