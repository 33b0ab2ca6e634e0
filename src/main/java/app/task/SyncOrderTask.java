/*
 * Asks the server for the device transfer ids of the current employee since the last stored sync
 * date. onPreExecute builds the client and reads that date from the local database on the UI
 * thread. doInBackground calls getDeviceTransferIds with the date and the employee id from
 * settings. onPostExecute hands the array, or null on failure, to the listener. The listener is
 * set through setListener rather than the constructor.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.Date;
import java.util.UUID;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import state.AppState;

public class SyncOrderTask extends AsyncTask<Integer, Integer, UUID[]> {
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private String serviceUrl;
    private Date lastSync = null;
    private String deviceId;

    @Override
    protected void onPreExecute() {
        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient( AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
            // If this read fails, lastSync stays null and the server call receives null.
            lastSync = AppState.getDatabase().getSyncDate(11);
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute Sync Bestellung " + ex.getMessage());
        }
    }

    public SyncOrderTask(Context c) {
        super();
        context = c;
    }

    @Override
    protected UUID[] doInBackground(Integer... params) {
        try {
            UUID[] remoteItems = client.getDeviceTransferIds(
                    lastSync, AppState.getSettings().getEmployeeId());
            return  remoteItems;
        } catch (Exception ex) {
            // Exceptions are not logged; the listener just receives null.
            return  null;
        }
    }

    @Override
    protected void onPostExecute(UUID[] result) {
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

    /**
     * May be called after construction. The listener is read only in onPostExecute on the UI
     * thread, so setting it before the task finishes is enough.
     */
    public void setListener(ResultCallback listener){
        this.listener = listener;
    }
}
