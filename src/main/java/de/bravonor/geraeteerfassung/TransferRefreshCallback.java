/*
 * Runs after the confirmed transfers have been fetched: it logs how many UUIDs were updated, then
 * replaces the group cursor with a new queryTransferCursor result and notifies the adapter so the
 * tree redraws.
 */
package de.bravonor.geraeteerfassung;

import java.util.Date;

import app.model.ResultCallback;

import state.AppState;

class TransferRefreshCallback implements ResultCallback {
    final TransferConfirmListener confirmListener;
    TransferRefreshCallback(TransferConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }
    @Override
    public void onResult(Object result) {
        // The task result is not read; the count comes from the uuids array held by the confirm
        // listener.
        AppState.getDatabase().writeLog( new Date(), "Update Transferlist :" +
                String.valueOf(this.confirmListener.uuids.length), 11);
        TransferLoadCallback loadCallback = this.confirmListener. loadCallback;

        loadCallback.adapter
                .setGroupCursor(loadCallback.owner.queryTransferCursor());
        this.confirmListener.loadCallback.adapter.notifyDataSetChanged(true);
    }
}
