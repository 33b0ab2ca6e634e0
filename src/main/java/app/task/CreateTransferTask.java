/*
 * Sends one delivery update to the server in the background and reports the transfer UUID it
 * returns to the listener. onPreExecute creates the BauApiClient from the AppState settings.
 * doInBackground posts the first ActivitySavedConfiguration argument together with the code given
 * to the constructor. onPostExecute hands the UUID, or null if the send fails, to the callback.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import java.util.Date;
import java.util.UUID;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import state.AppState;

public class CreateTransferTask extends AsyncTask<ActivitySavedConfiguration, Integer, UUID> {
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private Date date = null;
    private String serviceUrl;
    private String deviceId;
    private String code = "";

    public CreateTransferTask(Context c, String code, ResultCallback listener) {
        this.context = c;
        this.code = code;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute GeraeteTransferGetUUIDTask "
                    + ex.getMessage());
        }
    }

    @Override
    protected UUID doInBackground(ActivitySavedConfiguration... params) {
        UUID transferId = null;
        try {
            // Only params[0] is sent and any extra arguments are ignored. With no argument the
            // array access throws inside the try, and the task returns null.
            transferId = client.sendDeliveryUpdate(params[0], code);
            // The fetched transfer is discarded. If this call throws, transferId already holds the
            // server's id, so that id is still returned.
            client.getDeviceTransfer(transferId);
        }  catch (Exception e) {
            ;
        }
        return transferId;
    }

    @Override
    protected void onPostExecute(UUID result) {
        // With no listener the result is simply dropped.
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

}
