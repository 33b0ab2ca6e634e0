/*
 * Asks the server how many orders changed since the last stored sync date for the current
 * employee, and passes that number to an optional callback. onPreExecute builds the client and
 * reads the sync date on the UI thread, and doInBackground makes the request. Any failure produces
 * a count of 0.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class OrderSyncTask extends AsyncTask<Integer, Integer, Integer> {

    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    /**
     * Read with getSyncDate(15) in onPreExecute; it stays null if the client constructor throws
     * first, because both are in the same try.
     */
    private Date lastSyncDate = null;
    private ResultCallback callback = null;
    private Context context;

    public OrderSyncTask(Context context){
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int orderCount = 0;
        try {
            // The exception is swallowed and 0 is returned, so the callback cannot tell a failed
            // request from a result of no orders.
            orderCount = this.client.countBestellungen(this.lastSyncDate, AppState.getSettings().getEmployeeId());
        } catch (Exception e) {
        }
        return orderCount;
    }

    @Override
    protected void onPostExecute(Integer orderCount) {
        if (this.callback != null)
            this.callback.onResult(orderCount);
        super.onPostExecute(orderCount);
    }

    /**
     * Must be set before onPostExecute runs to receive the count; setting it before execute is
     * enough.
     */
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        this.deviceId = AppUtils.getDeviceId(context);
        try {
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();
            this.lastSyncDate = AppState.getDatabase().getSyncDate(15);

        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync Bestellung " + e.getMessage());
        }
    }
}
