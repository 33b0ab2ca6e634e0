/*
 * Receives the result of the sync started by loadHistory as a UUID[] and, when at least one UUID
 * comes back, asks with a yes/no dialog whether to load the changed transfers.
 */
package de.bravonor.geraeteerfassung;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.TransferTreeAdapter;

import java.util.UUID;

import app.model.ResultCallback;

class TransferLoadCallback  implements ResultCallback {
    final GeraeteTransferHistorieTreeView owner;
    final TransferTreeAdapter adapter;
    TransferLoadCallback(GeraeteTransferHistorieTreeView owner,TransferTreeAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }
    @Override
    public void onResult(Object result) {
        UUID[] uuids = (UUID[]) result;
        // A null or empty result shows no dialog, so the list stays as it is.
        if (uuids != null && uuids.length > 0) {
            AppUtils.showResourceDialog(owner, R.string.Dialog_TransferChangesDetected,
            AppUtils.DialogButtons.YESNO, new TransferConfirmListener(this,uuids));
        }
    }
}
