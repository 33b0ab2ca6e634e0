/*
 * Handles the change-detected dialog: only a positive click fetches the detected transfers, and it
 * passes itself to TransferRefreshCallback, which later reads its uuids and loadCallback.
 */
package de.bravonor.geraeteerfassung;

import android.content.DialogInterface;

import java.util.UUID;

class TransferConfirmListener implements DialogInterface.OnClickListener {
    final TransferLoadCallback loadCallback;
    final UUID[] uuids;
    TransferConfirmListener(TransferLoadCallback loadCallback, UUID[] uuids) {
        this.loadCallback = loadCallback;
        this.uuids = uuids;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.loadCallback.owner.updateTransfers(this.uuids, new TransferRefreshCallback(this));
        }
    }
}
