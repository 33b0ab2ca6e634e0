/*
 * Status listener for a pending result. When that result completes, with any status, the listener
 * removes it from the owner's results collection.
 */
package app.signin.client;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class PendingResultRemover implements PendingResult.StatusListener {
    private final PendingResultSet owner;
    private final BasePendingResult result;

    PendingResultRemover(PendingResultSet owner, BasePendingResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void onComplete(Status status) {
        // Removes only this listener's own result from the owner.
        this.owner.results.remove(this.result);
    }
}
