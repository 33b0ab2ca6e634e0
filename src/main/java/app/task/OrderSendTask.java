/*
 * Sends locally stored order records to the server, one for each id passed to execute, and counts
 * how many the server accepted. Each id is loaded into an OrderRecord. A record is sent only when
 * its version is not 1 and its order state is above zero, and each accepted record gets its status
 * updated in the database. onPostExecute writes a log entry with the count only when at least one
 * order was sent. No callback is involved.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import app.model2.OrderRecord;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class OrderSendTask extends AsyncTask<Integer, Integer, Integer> {

    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    private Context context;

    public OrderSendTask(Context context){
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int orderCount = 0;
        // A null argument array skips the loop and returns 0.
        if (params != null) {
            for (Integer id :
                    params) {
                OrderRecord orderRecord = new OrderRecord(id);
                // Example: version 2 with state 3 is sent; version 1, or a state of 0 or below, is
                // skipped without contacting the server.
                if (orderRecord.version != 1 && orderRecord.orderState > 0) {
                    try {
                        // A failure on one record is logged and the loop goes on, so one bad send
                        // does not stop the remaining ids.
                        boolean sent = this.client.sendOrder(orderRecord);
                        if (sent) {
                            orderCount++;
                            // The stored status changes only after the server confirmed the send,
                            // with the record's orderState as the first argument.
                            AppState.getDatabase().updateErfassungStatus(orderRecord.orderState, 1, "Bestellung");
                        }

                    } catch (Exception e) {
                        Log.e("bau-mobil", "Sync Bestellung " + e.getMessage());
                    }
                }
            }
        }
        return orderCount;
    }

    @Override
    protected void onPostExecute(Integer orderCount) {
        // A count of zero writes no log entry.
        if (orderCount > 0) {
            AppState.getDatabase().writeLog(new Date(), "send Bestellung:" + orderCount, 805);
        }
        super.onPostExecute(orderCount);
    }

    @Override
    protected void onPreExecute() {
        this.deviceId = AppUtils.getDeviceId(context);
        try {
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();

        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync Fotodokumentation " + e.getMessage());
        }
    }
}
