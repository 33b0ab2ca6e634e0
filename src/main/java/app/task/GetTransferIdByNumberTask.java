/*
 * Looks up a transfer's UUID on the server by its document number and passes it to a callback. The
 * number is the first Integer execute argument. onPreExecute builds the BauApiClient from the
 * AppState settings, doInBackground calls fetchTransferGuidByBelegnummer, and onPostExecute
 * delivers the UUID or null.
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

public class GetTransferIdByNumberTask extends AsyncTask<Integer, Integer, UUID>
{
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private Date date = null;
    private String serviceUrl;
    private String deviceId;

    public GetTransferIdByNumberTask(Context c,  ResultCallback listener) {
        this.context = c;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute GeraeteTransferGetUUIDbyBelegnummerTask "
                    + ex.getMessage());
        }
    }

    @Override
    protected UUID doInBackground(Integer... params) {
        try {
            // Only params[0] is looked up. Any exception, including one from a missing argument,
            // is logged and the method returns null.
            UUID result = client.fetchTransferGuidByBelegnummer(params[0]);
            return result;
        } catch (Exception ex){
            Log.e("bau-mobil", "onPreExecute GeraeteTransferGetUUIDbyBelegnummerTask "
                    + ex.getMessage());
            return  null;
        }
    }

    @Override
    protected void onPostExecute(UUID result) {
        // With no listener the resolved id is discarded.
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

}
