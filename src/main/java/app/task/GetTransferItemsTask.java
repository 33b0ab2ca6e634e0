/*
 * Fetches several device transfers by UUID in one background run and returns the ones that were
 * found as a list. Each execute argument is requested in turn with getDeviceTransfer. onPreExecute
 * builds the client, and onPostExecute gives the list to the listener.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.ArrayList;
import java.util.UUID;

import app.model.ResultCallback;
import app.model2.Order;
import app.sync.BauApiClient;
import state.AppState;

public class GetTransferItemsTask extends AsyncTask<UUID, Integer, ArrayList<Order>>
{
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private String serviceUrl;
    private String deviceId;

    public GetTransferItemsTask(Context c, ResultCallback listener) {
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
            Log.e("bau-mobil", "onPreExecute GeraeteTransferBauvorhabenListTask "
                    + ex.getMessage());
        }
    }

    @Override
    protected ArrayList<Order> doInBackground(UUID... params) {
        // The result is never null: with no arguments, or a failure on the first id, the listener
        // gets an empty list.
        ArrayList<Order> transfers = new ArrayList<>();
        try {
            // One exception ends the loop. Orders fetched before it are still returned, and the
            // later ids are not tried. Example: for ids a, b, c where b fails, the list holds only
            // a's order.
            for (UUID id : params) {
                Order t = client.getDeviceTransfer( id);
                // Null responses are skipped, so the list can be shorter than params.
                if (t != null) {
                    transfers.add(t);
                }
            }
        } catch (Exception ex){
            ;
        }
        return  transfers;
    }

    @Override
    protected void onPostExecute(ArrayList<Order> result) {
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

}
