/*
 * Sends one cost-center field update to the server in the background and reports the server's
 * boolean answer to a callback. onPreExecute builds the client from global settings and this
 * device's id. doInBackground passes the first execute argument together with the stored cost
 * center id and extra parameter. An exception leaves the result at false.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class EndDeviceCheckTask extends AsyncTask<Integer, Integer, Boolean> {

    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    private ResultCallback callback = null;
    private Context context;
    private String costCenterId, extraParam;

    private static final String logTag = EndDeviceCheckTask.class.getSimpleName() + ",";

    public EndDeviceCheckTask(Context context, String kostenStelleId, String extraParam, ResultCallback callback) {
        this.context = context;
        this.costCenterId = kostenStelleId;
        this.extraParam = extraParam;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // Starts as false, so a missing execute argument, a null client or a failed request all
        // reach the callback as false.
        Boolean result = false;
        try {
            // params[0] is the first value passed to execute; the two strings come from the
            // constructor.
            result = this.client.setCostCenterField(params[0], this.costCenterId, this.extraParam);
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "getEndGeraet() Task" + ex.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional.
        if (this.callback != null)
            this.callback.onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("bau-mobil", logTag + "onCancelled()");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.deviceId = AppUtils.getDeviceId(context);
        try {
            // If construction throws, the error is only logged and doInBackground later falls back
            // to false.
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();
        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync KostenstellenFotoUploadTask " + e.getMessage());
        }
    }
}
