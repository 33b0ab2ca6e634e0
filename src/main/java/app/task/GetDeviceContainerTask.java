/*
 * Loads the devices of one container as a ValueList<ProjectRef>, holding a wake lock and showing a
 * cancellable connection dialog while it runs. onPreExecute acquires the lock, shows the dialog
 * and builds the BauApiClient. doInBackground calls getContainerDevices with the first argument.
 * onPostExecute releases the lock, dismisses the dialog and passes the list, or null on failure,
 * to the listener. The wake lock taken in onPreExecute is released only in onPostExecute.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model.ValueList;
import app.model2.ProjectRef;
import app.sync.BauApiClient;
import state.AppState;

public class GetDeviceContainerTask extends AsyncTask<Integer, Integer, ValueList<ProjectRef>> {

    private int progress;
    ProgressDialog progressDialog;
    protected int attempts = 3;
    /**
     * The dialog's cancel listener sets this flag, but doInBackground does not read it, so the
     * request still runs to the end.
     */
    private  boolean cancelled = false;
    private BauApiClient client;
    private ResultCallback listener = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    Context context;

    public GetDeviceContainerTask(Context c, ResultCallback listener) {
        context = c;
        this.listener = listener;
    }

    /**
     * The first call shows the dialog; later calls only update its message. Exceptions from
     * creating or showing it are ignored, so the load continues without a dialog.
     */
    private void showProgressDialog(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog = new ProgressDialog(context);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                progressDialog.setMessage(message);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        cancelled = true;
                    }
                });
                progressDialog.show();
            } else {
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        } catch (Exception ex) {
            ;
        }
    }


    @Override
    protected ValueList<ProjectRef> doInBackground(Integer... params) {
        try
        {
            publishProgress(50);
            // Only params[0] is read as the container id. Any exception is logged and the method
            // returns null.
            ValueList<ProjectRef> deviceList = client.getContainerDevices(params[0]);
            return deviceList;
        } catch(Exception ex)
        {
            Log.e("bau-mobil", "doInBackground getContainerGeraete " + ex.getMessage());
        }


        return null;
    }


    @Override
    protected void onPreExecute()
    {
        String deviceId = AppUtils.getDeviceId(context);
        // A SCREEN_DIM wake lock keeps the screen on but dimmed while the request runs. Its tag is
        // the class's full name.
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        // The lock is acquired with no timeout, so it stays held until onPostExecute releases it.
        wakeLock.acquire();
        // The dialog text comes from the progress_Connect string resource.
        showProgressDialog(context.getResources().getString(R.string.progress_Connect));
        progress = 0;
        try {
            client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber()
                    , deviceId, context, AppState.getSettings().isUseWebServer());
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute GetGeraeteTermineTask " + ex.getMessage());
        }


    }

    @Override
    protected void onPostExecute(ValueList<ProjectRef> result)
    {
        // The lock is released before the dialog is dismissed and before the callback runs.
        wakeLock.release();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (listener != null){
            listener.onResult(result);
        }
        super.onPostExecute(result);

    }

}
