/*
 * Sends a mileage and operating-hours update for one id to the server and reports the server's
 * boolean reply to a callback. The date and amount it sends come from the current device state.
 * onPreExecute copies AppState.currentDevice.signedAt and discount into since and amount, and
 * doInBackground passes them along with the first execute argument. An exception in doInBackground
 * leaves the result at false.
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

public class PhotoUploadTask extends AsyncTask<Integer, Integer, Boolean> {

    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    private Date since = null;
    private Double amount = null;
    private ResultCallback callback = null;
    private Context context;


    private static final String logTag = PhotoUploadTask.class.getSimpleName()+ ",";


    public PhotoUploadTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(Integer... params) {
        // Starts as false, so a missing argument, a null client or a failed request all reach the
        // callback as false.
        Boolean result = false;
        try {
            result = this.client.setMileageOperatingHours(params[0], this.since, this.amount);
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "getEndGeraet() Task" + ex.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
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
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();
            // Copied on the UI thread before the background step starts, so later changes to
            // currentDevice do not affect this request. If currentDevice is null, the exception is
            // caught and both values stay null.
            this.since = AppState.currentDevice.signedAt;
            this.amount = AppState.currentDevice.discount;
        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync KostenstellenFotoUploadTask " + e.getMessage());
        }
    }
}
