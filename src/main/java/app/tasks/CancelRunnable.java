/*
 * Runs on the CancelListener's executor and calls the wrapped OnCanceledListener, if still set,
 * while holding the owner's lock.
 */
package app.tasks;

final class CancelRunnable implements Runnable {
    final CancelListener owner;

    CancelRunnable(CancelListener cancelListener) {
        this.owner = cancelListener;
    }

    @Override
    public final void run() {
        synchronized (CancelListener.getLock(this.owner)) {
            CancelListener listener = this.owner;
            if (CancelListener.getCancelListener(listener) != null) {
                CancelListener.getCancelListener(listener).onCanceled();
            }
        }
    }
}
