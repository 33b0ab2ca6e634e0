/*
 * Passes the task's result to the SuccessListener's wrapped listener under the owner's lock,
 * skipping the call if the listener is no longer set.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

final class SuccessRunnable implements Runnable {
    final SuccessListener owner;
    final Task task;

    SuccessRunnable(SuccessListener successListener, Task task) {
        this.owner = successListener;
        this.task = task;
    }

    @Override
    public final void run()
    {
            synchronized (SuccessListener.getLock(owner))
            {
            SuccessListener listener = owner;
            if (SuccessListener.getSuccessListener(listener) != null) {
                SuccessListener.getSuccessListener(listener).onSuccess(task.getResult());
            }
            }
    }
}
