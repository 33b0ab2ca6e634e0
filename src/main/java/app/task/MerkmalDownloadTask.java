/*
 * Fetches one characteristic entity by the integer id given to execute and passes it to a
 * ResultCallback on the UI thread. onPreExecute shows a spinner dialog with the download message
 * and builds the API client from the settings and the device id. doInBackground asks the client
 * for the entity. onPostExecute dismisses the dialog and hands over the result, which is null when
 * the fetch failed. Cancelling the dialog only sets the cancelled field.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;
import app.model2.Entity;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.net.MalformedURLException;

/**
 * Lädt ein Merkmal anhand seiner Id herunter und gibt es an den Listener weiter
 */
public class MerkmalDownloadTask extends AsyncTask<Integer, Integer, Entity> {

    /**
     * Holds the simple class name plus a comma and is prepended to this task's log messages.
     */
    private static final String logPrefix = MerkmalDownloadTask.class.getSimpleName() + ",";

    private BauApiClient service;
    private String baseUrl;

    /**
     * Created lazily by showDialog and reused on later calls.
     */
    ProgressDialog progressDialog;

    protected int progress = 0;
    protected boolean cancelled = false;

    private Activity activity = null;
    private String message =  "";
    private boolean started = false;
    private ResultCallback listener = null;
    private Context context;

    public MerkmalDownloadTask(Context context, ResultCallback listener) {
        this.listener = listener;
        this.context = context;
        // Resolved once at construction, so the context must already provide resources here.
        message = context.getResources().getString(R.string.Dialog_Download_Daten);
    }

    private void showDialog(String message){
        // Any failure while building or showing the dialog is swallowed, so onPreExecute still
        // goes on to create the client.
        try {
            if(progressDialog == null){
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                // The back button can cancel the dialog, but a touch outside it cannot.
                progressDialog.setCancelable(true);
                progressDialog.setMessage(message);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelled = true;
                    }
                });
                progressDialog.show();
            } else {
                // Reuses the existing dialog and only replaces its text.
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        } catch (Exception ex){}
    }
    @Override
    protected Entity doInBackground(Integer... params) {
        Entity r = null;
        try{
            // Only the first id is used. Calling execute() with no arguments throws
            // ArrayIndexOutOfBoundsException here, which the generic catch logs before returning
            // null.
            r = service.getCharacteristic(params[0]);
            return r;
        } catch (MalformedURLException e) {
            Log.e("bau-mobil", logPrefix + " Download Merkmal:" + e.getLocalizedMessage());
        } catch (Exception ex) {
            Log.e("bau-mobil", logPrefix + " Download Merkmal Exception:" + ex.getLocalizedMessage());
        }
        // Reached only after an exception, and r is still null because the assignment never
        // completed.
        return r;
    }


    @Override
    protected void onPostExecute(Entity result) {
        if (progressDialog != null) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
        // The listener receives null on failure, so callers must handle a null entity.
        if (listener != null)
            listener.onResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Relies on the dialog created by showDialog in onPreExecute.
        progressDialog.setProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel(), so the listener is
        // not notified in that case.
        if (progressDialog != null) {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        progress = 0;
        // The dialog is shown before the client is constructed.
        showDialog(message);
        baseUrl = AppUtils.getDeviceId(context);
        service = new BauApiClient(AppState.getSettings().getServer(),
                AppState.getSettings().getPortNumber(),
                baseUrl, context,
                AppState.getSettings().isUseWebServer());

        super.onPreExecute();
    }
}
