/*
 * Downloads the characteristic entities for one numeric id on a worker thread behind a cancellable
 * spinner dialog, then delivers them to a callback. The constructor's fullreload flag is kept and
 * passed to the client on each request. onPreExecute must run before doInBackground: it shows the
 * dialog and creates the API client from the app settings and the device id. onPostExecute
 * dismisses the dialog and calls the callback, while onCancelled only closes the dialog.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;
import app.model.ValueList;
import app.model2.Entity;
import app.sync.BauApiClient;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.net.MalformedURLException;

import state.AppState;

public class FeatureDownloadTask extends AsyncTask<Integer, Integer, ValueList<Entity>> {
    private static final String TAG = FeatureDownloadTask.class.getSimpleName() + ",";
    /**
     * Created on the first showProgressDialog call; it stays null if that call failed, since its
     * exceptions are swallowed.
     */
    ProgressDialog progressDialog;
    protected int progress = 0;
    protected boolean cancelled = false;
    private Activity activity = null;
    private String message = "";
    private Context context;
    private BauApiClient webService;
    private String credentials;
    /**
     * Forwarded unchanged to getCharacteristics on each request.
     */
    private boolean fullReload = false;
    private ResultCallback callback = null;

    public FeatureDownloadTask(Context context, ResultCallback callback, boolean fullreload) {
        this.callback = callback;
        this.context = context;
        this.fullReload = fullreload;
        this.message = context.getResources().getString(R.string.Dialog_Download_Daten);
    }

    private void showProgressDialog(final String msg) {
        try {
            // Later calls reuse the dialog and only replace the message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // A transparent background (color value 0) leaves only the dialog content visible.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false); // cancel only by back press
                progressDialog.setCancelable(true);
                progressDialog.setMessage(msg); // set Message
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Sets the flag only; the task is not cancelled by this.
                        cancelled = true;
                    }
                });
                progressDialog.show();
            } else {
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        } catch (Exception ex) {
        
        }
    }


    @Override
    protected ValueList<Entity> doInBackground(Integer... integers) {
        // The default is a list built with a null argument, returned when the request throws, so
        // the callback receives this object instead of null.
        ValueList<Entity> values = new ValueList<>(null);
        try {
            // Only integers[0] is read; with no arguments the index error lands in the generic
            // catch and the default is returned.
            values = webService.getCharacteristics(integers[0], fullReload);
        } catch (MalformedURLException e) {
            Log.e("bau-mobil", TAG + " Download Merkmale:" + e.getLocalizedMessage());
        } catch (Exception ex) {
            Log.e("bau-mobil", TAG + " Download Merkmale Exception:" + ex.getLocalizedMessage());
        }
        return values;
    }

    protected void onPostExecute(ValueList<Entity> result) {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        // Delivered on the UI thread after dismissing the dialog; skipped when no callback was
        // supplied.
        if (callback != null)  callback.onResult(result);
    }

    protected void onProgressUpdate(Integer... progress) {
        // updating progress bar value
        progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }


    /**
     * The callback is not invoked when the task is cancelled.
     */
    protected void onCancelled() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        progress = 0;
        showProgressDialog(message);
        // The device id doubles as the credentials for the client.
        credentials = AppUtils.getDeviceId(context);
        // Created at execution time, so the current server settings apply.
        webService = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(),
                credentials, context, AppState.getSettings().isUseWebServer());
        super.onPreExecute();
    }
}
