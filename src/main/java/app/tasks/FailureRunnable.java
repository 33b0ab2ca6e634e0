/*
 * Calls the FailureListener's wrapped listener with the task's exception, under the owner's lock
 * and only if the listener is still set. A null exception makes checkNotNull throw on the executor
 * thread instead of being passed on.
 */
package app.tasks;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;

final class FailureRunnable implements Runnable {
    final FailureListener owner;
    final Task task;

    FailureRunnable(FailureListener failureListener, Task task) {
        owner = failureListener;
        this.task = task;
    }

    @Override
    public final void run()
    {
        synchronized (FailureListener.getLock(owner))
            {
            FailureListener listener = owner;
            if (FailureListener.getFailureListener(listener) != null) {
                FailureListener.getFailureListener(listener).onFailure(Preconditions.checkNotNull(task.getException()));
            }
            return;
        }
    }
}
