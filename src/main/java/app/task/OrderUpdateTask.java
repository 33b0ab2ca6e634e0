/*
 * Resets the local orders for the current employee, then asks the server for a count: either
 * orders changed since the last sync, or orders that match a filter. A dim-screen wake lock and a
 * spinner dialog stay active while this runs. checkCancelled drives both progress and
 * cancellation: it publishes an update and throws once the user has cancelled the dialog. That
 * exception is swallowed, and the count keeps whatever value it had. onPostExecute releases the
 * lock, closes the dialog and passes the count to an optional callback.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.bravonor.baumobil.R;

import java.util.Date;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class OrderUpdateTask extends AsyncTask<Integer, Integer, Integer> {

    ProgressDialog progressDialog;
    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    private Date lastSyncDate = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Counts onProgressUpdate calls; the published values themselves are ignored.
     */
    private int progress;
    /**
     * An empty filter selects the changed-since-sync query, and any other value selects the filter
     * query. A null filter throws inside the try, and the task returns 0.
     */
    private String orderFilter = "";
    private boolean cancelled = false;
    /**
     * Divisor for the percentage shown in the dialog message.
     */
    protected int maxProgress = 3;
    String progressLabel = "Bestellungen aktualisierung..";
    private ResultCallback callback = null;
    private Context context;

    /**
     * Builds the dialog once, with the back key allowed to cancel it, and afterwards only replaces
     * the message; any exception here is swallowed.
     */
    private void showProgress(String text) {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this.context);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setProgress(0);
                this.progressDialog.setMax(100);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(true);
                this.progressDialog.setMessage(text);
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelled = true;
                    }
                });
                this.progressDialog.show();
            } else {
                this.progressDialog.setMessage(text);
                this.progressDialog.show();
            }
        } catch (Exception exex) {
        }
    }

    public OrderUpdateTask(Context context, String orderFilter) {
        this.context = context;
        this.orderFilter = orderFilter;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        int orderCount = 0;

        // Runs before the try and before any cancellation check, so local orders are reset even
        // when the request later fails or the user cancels.
        AppState.getDatabase().resetOrders(AppState.getSettings().getEmployeeId());

        try {
            // Each check also advances the dialog counter, because checkCancelled publishes
            // progress before it tests the flag.
            this.checkCancelled();
            if (this.orderFilter.isEmpty())
                orderCount = this.client.getChangedBestellungCount(this.lastSyncDate, AppState.getSettings().getEmployeeId());
            else
                orderCount = this.client.getBestellungCount(this.orderFilter);
            // A log entry is written only on the changed-since-sync path and only for a positive
            // count.
            if (orderCount > 0) {
                if (this.orderFilter.isEmpty()) {
                    this.checkCancelled();
                    StringBuilder logText = new StringBuilder();
                    logText.append("Bestellungen :" + String.valueOf(orderCount));
                    AppState.getDatabase().writeLog(new Date(), logText.toString(), 15);
                }
            }
        } catch (Exception e) {
        }
        // After a cancellation or a failed request this is still 0 if the exception came before
        // the count call returned.
        return orderCount;
    }

    @Override
    protected void onPostExecute(Integer orderCount) {
        // Acquired in onPreExecute; releasing it before the callback lets the screen dim again as
        // soon as the work ends.
        this.wakeLock.release();
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (this.callback != null) {
            this.callback.onResult(orderCount);
        }
        super.onPostExecute(orderCount);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // onPreExecute never shows the dialog, so the first progress update creates it.
        if (this.progressDialog == null) {
            this.showProgress(progressLabel);
        }
        // Uses the counter before it is incremented. With maxProgress 3, the first and second
        // updates (0 and 1) show only the label, the third shows 66%, the fourth 100%, and later
        // ones are capped at 100%.
        Double percent = ((this.progress * 100.0) / this.maxProgress);
        if (this.progress > 1) {
            if (percent > 100.0) {
                percent = 100.0;
            }
            this.progressDialog.setMessage(progressLabel + " " + String.valueOf(percent.intValue()) + "%");
        } else {
            this.progressDialog.setMessage(progressLabel);
        }
        this.progress++;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Publishes progress 0 so that every call advances the dialog counter, then throws an
     * exception with the localized user-break message if the dialog was cancelled.
     */
    public void checkCancelled() throws Exception {
        this.publishProgress(0);
        if (cancelled) {
            throw new Exception(this.context.getString(R.string.error_UserBreak));
        }
    }

    @Override
    protected void onPreExecute() {
        this.deviceId = AppUtils.getDeviceId(context);
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed until onPostExecute releases it.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        this.wakeLock.acquire();
        this.progress = 0;
        try {
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();
            // Reads the same sync date key, 15, that OrderSyncTask uses and that doInBackground
            // logs under.
            this.lastSyncDate = AppState.getDatabase().getSyncDate(15);
        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync Fotodokumentation " + e.getMessage());
        }
    }
}
