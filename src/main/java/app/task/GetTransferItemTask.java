/*
 * Fetches one device transfer as an Order by its UUID and returns it through the callback. The
 * UUID is the first execute argument. The client is built on the UI thread in onPreExecute and
 * used from doInBackground. onPostExecute passes the Order or null to the listener.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.Date;
import java.util.UUID;

import app.model.ResultCallback;
import app.model2.Order;
import app.sync.BauApiClient;
import state.AppState;

public class GetTransferItemTask extends AsyncTask<UUID, Integer, Order>
{
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private Date date = null;
    private String serviceUrl;
    private String deviceId;

    public GetTransferItemTask(Context c, ResultCallback listener) {
        this.context = c;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient(
                    AppState.getSettings().getServer(), AppState.getSettings().getPortNumber()
                    , deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute GeraeteTransferGetUUIDTask "
                    + ex.getMessage());
        }
    }

    @Override
    protected Order doInBackground(UUID... params) {
        try {
            // Exceptions are swallowed without logging, so the listener cannot tell a failed
            // request from a null that the client returned.
            Order transfer = client.getDeviceTransfer(params[0]);
            return transfer;
        } catch (Exception ex){
            return  null;
        }
    }

    @Override
    protected void onPostExecute(Order result) {
        // Without a listener the fetched order is dropped.
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }
}
