package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class CompleteListener<TResult> implements OnCompleteListener<TResult> {
    private final Object lock = new Object();
    private final Executor executor;

    @Nullable
    @GuardedBy("mLock")
    private CompleteCallback<TResult> completeListener;

    @Override
    public final void onComplete(Task<TResult> task)
    {
        synchronized (lock) {
            if (completeListener == null)
                 return;
            }
        executor.execute(new CompleteRunnable(this, task));
    }

    public CompleteListener(Executor executor, CompleteCallback<TResult> callback) {
        this.executor = executor;
        completeListener = callback;
    }

    static CompleteCallback getCompleteListener(CompleteListener listener)
        {
            return listener.completeListener;
        }

    static Object getLock(CompleteListener listener) {
        return listener.lock;
    }
}
