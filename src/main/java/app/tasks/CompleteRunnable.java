/*
 * Delivers a finished task to the CompleteListener's wrapped listener on its executor. The call
 * happens inside the owner's lock, and only if the listener is still set.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

final class CompleteRunnable implements Runnable {
    final CompleteListener owner;
    final Task task;

    CompleteRunnable(CompleteListener completeListener, Task task)
    {
        owner = completeListener;
        this.task = task;
    }

    @Override
    public final void run()
    {
            synchronized (CompleteListener.getLock(owner)) {
                CompleteListener listener = owner;
                if (CompleteListener.getCompleteListener(listener) != null) {
                    CompleteListener.getCompleteListener(listener).onComplete(task);
                }
            }
        }
}
