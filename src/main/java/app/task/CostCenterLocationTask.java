/*
 * Fetches the location summaries for a cost center from the server while a spinner dialog is shown
 * and a dim-screen wake lock is held. onPreExecute acquires the lock, shows the dialog and builds
 * the API client. doInBackground requests the summaries only for a positive id. onPostExecute
 * releases the lock, passes the list or null to the callback and closes the dialog. The lock is
 * acquired in onPreExecute and released in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.bravonor.baumobil.R;

import java.util.ArrayList;

import app.model.ResultCallback;
import app.model2.Summary;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class CostCenterLocationTask extends AsyncTask<Integer, Integer, ArrayList<Summary>> {
    private BauApiClient client;
    private ResultCallback callback = null;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private int step;
    /**
     * Set to true by the dialog's cancel listener when the user backs out of the spinner.
     */
    private boolean cancelled = false;
    protected int maxSteps = 3;
    ProgressDialog progressDialog;
    Context context;

    /**
     * On the first call this creates the spinner dialog with a transparent window background, so
     * touches outside are ignored and the back key can cancel it. Later calls only change the
     * message and show the dialog again. Any exception from building or showing the dialog is
     * swallowed, so a display problem cannot stop the task.
     */
    private void showProgress(String text) {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this.context);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                this.progressDialog.setProgress(0);
                this.progressDialog.setMax(100);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(true);
                this.progressDialog.setMessage(text);
                this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog only raises this flag and does not cancel the
                        // AsyncTask itself.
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

    public CostCenterLocationTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected ArrayList<Summary> doInBackground(Integer... params) {
        try {
            // The class does not override onProgressUpdate, so this value reaches only AsyncTask's
            // empty default handler.
            publishProgress(50);
            // Only a present, positive id triggers the request; null params, no arguments, or
            // execute(0) all return null without contacting the server.
            if (params != null && params.length > 0 && params[0] > 0) {
                return client.getCostCenterLocations(params[0]);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", "doInBackground GetKostenstellenStandortTask " + ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Summary> result) {
        // Released before the callback runs, so the screen can dim again even if the callback
        // takes long.
        this.wakeLock.release();
        if (this.callback != null)
            this.callback.onResult(result);
        // The dialog may already be gone, for example after the user cancelled it, so it is
        // dismissed only while it is still showing.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        String deviceId = AppUtils.getDeviceId(context);
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on but dimmed for the length of the request; the
        // class name serves as the lock's tag.
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        this.wakeLock.acquire();
        this.showProgress(context.getResources().getString(R.string.progress_Connect));
        step = 0;
        try {
            // If construction throws, client stays null; a later request with a positive id then
            // throws in doInBackground, and that is caught there and gives null.
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute GetKostenstellenStandortTask " + e.getMessage());
        }
    }
}
