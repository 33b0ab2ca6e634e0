/*
 * Uploads locally recorded device transfers to the server and marks each uploaded one in the local
 * database. For each Integer id it builds an Order and asks the server whether that order's guid
 * already exists; it sends the order only if not. Each successful send is stored with status 1 and
 * collected for the listener. onPreExecute builds the client on the UI thread before
 * doInBackground uses it.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import app.model.ResultCallback;
import app.model2.Order;
import app.sync.BauApiClient;
import state.AppState;

public class RegisterTransferItemsTask extends AsyncTask<Integer, Integer, ArrayList<Order>> {
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private Date date = null;
    private String serviceUrl;
    private String deviceId;

    public RegisterTransferItemsTask(Context c,  ResultCallback listener) {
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
            Log.e("bau-mobil", "onPreExecute GeraeteTransferGetUUIDTask "
                    + ex.getMessage());
        }
    }

    @Override
    protected ArrayList<Order> doInBackground(Integer... params) {
        // Holds only the orders sent in this run; skipped and rejected orders are left out.
        ArrayList<Order> orderList = new ArrayList<>();
        try {
            // Ids are handled in the order given. An exception at any step stops the loop: earlier
            // successful uploads stay recorded in the database and are returned, and later ids are
            // not processed.
            for(int id : params ){
                final Order order = new Order(id);
                Order existing = client.getDeviceTransfer(order.guid);
                // skip entries the server already knows
                if (existing != null && existing.guid.equals(order.guid)) {
                    continue;
                }
                // Reached only when the server lookup did not return an order with the same guid.
                boolean success = client.sendGeraeteTransfer(order);
                if (success) {
                    // The local row is updated only after the server accepted the send, with
                    // status 1 and the order's count. The in-memory order gets the same job state
                    // before it is added to the result.
                    AppState.getDatabase().updateTransferStatus(id, 1, order.getCount());
                    order.setJobState(1);
                    orderList.add(order);
                }
            }
        } catch (Exception ex){
            Log.e("bau-mobil", "GeraeteTransferErfassung ex" + ex.getMessage());
        }
        return  orderList;
    }

    @Override
    protected void onPostExecute(ArrayList<Order> result) {
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

}
