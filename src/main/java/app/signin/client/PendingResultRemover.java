package app.signin.client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import app.signin.result.PendingResultHolder;

final class PendingResultRemover implements PendingResultHolder.ResultCallback {
    private final PendingResultSet owner;
    private final BasePendingResult result;

    PendingResultRemover(PendingResultSet owner, BasePendingResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void onResult(Status status) {
        this.owner.results.remove(this.result);
    }
}
