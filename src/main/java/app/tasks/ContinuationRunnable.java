/*
 * Runs the continuation on the finished task and hands the outcome to the owner. An exception
 * thrown by the continuation ends the owner as failed or canceled. Otherwise the task the
 * continuation returns gets the owner as its success, failure and cancel listener, called on the
 * main thread.
 */
package app.tasks;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class ContinuationRunnable implements Runnable {
    final ContinuationListener owner;
    final Task task;

    ContinuationRunnable(ContinuationListener continuationListener, Task task) {
        owner = continuationListener;
        this.task = task;
    }

    @Override
    public final void run()
    {
        Task notNull;
        try {
            notNull = (Task) ContinuationListener.getContinuation(owner).then(task);
        } catch (RuntimeExecutionException e) {
            // Unwraps the exception so the owner sees the real cause. A cause that is not an
            // Exception, such as an Error, leaves the wrapper itself as the failure.
            if (e.getCause() instanceof Exception) {
                owner.onFailure((Exception) e.getCause());
                return;
            }
            owner.onFailure(e);
            return;
        } catch (CancellationException e) {
            owner.onCanceled();
            return;
        } catch (Exception e) {
            owner.onFailure(e);
            return;
        }
        // A null task fails the owner instead of throwing when listeners are added to it.
        if (notNull == null) {
            owner.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        Executor executor = TaskExecutors.MAIN_THREAD;
        notNull.addOnSuccessListener(executor, owner);
        notNull.addOnFailureListener(executor, owner);
        notNull.addOnCanceledListener(executor, owner);
    }
}
