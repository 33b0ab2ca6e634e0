/*
 * Fetches a list of FeatureQuery results for one query from the server while a cancellable spinner
 * dialog is shown. The constructor reads the dialog title from resources. onPreExecute shows the
 * dialog and builds the BauApiClient on the UI thread. doInBackground calls getPlanningDeviceList
 * with the first argument. onPostExecute or onCancelled dismisses the dialog. The listener
 * receives the list, which is empty rather than null when the request throws.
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

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.net.MalformedURLException;
import java.util.ArrayList;

import app.model.ResultCallback;
import app.model2.FeatureQuery;
import app.sync.BauApiClient;
import state.AppState;

public class DownloadFeaturesTask extends AsyncTask<FeatureQuery, Integer, ArrayList<FeatureQuery>> {
    /**
     * The log prefix is the class's simple name followed by a comma.
     */
    private static final String TAG = DownloadFeaturesTask.class.getSimpleName() + ",";

    ProgressDialog progressDialog;
    private BauApiClient client;
    private Activity activity = null;
    private String dialogTitle = "";
    private String deviceId;
    protected int progress = 0;
    /**
     * The dialog's cancel listener sets this flag when the user backs out of the dialog. The flag
     * does not call cancel() on the task itself.
     */
    protected boolean cancelled = false;
    private Context context;
    private ResultCallback listener = null;

    public DownloadFeaturesTask(Context c, ResultCallback listener) {
        this.listener = listener;
        context = c;
        // The title is resolved once here, so the Context passed in must already give access to
        // its resources.
        dialogTitle = context.getResources().getString(R.string.Dialog_Download_Daten);
    }

    /**
     * The first call creates and shows the dialog; later calls reuse it and only change the
     * message. Any exception while building or showing it is swallowed, so the download still runs
     * without a dialog.
     */
    private void showProgressDialog(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Makes the dialog window's own background transparent.
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                // The Back key can cancel the dialog, but a tap outside it cannot.
                progressDialog.setCancelable(true);
                progressDialog.setMessage(message);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelled = true;
                    }
                });
                progressDialog.show();
            } else {
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        } catch (Exception e) {
            ;
        }
    }

    @Override
    protected ArrayList<FeatureQuery> doInBackground(FeatureQuery... params) {
        ArrayList<FeatureQuery> result = new ArrayList<>();
        try {
            // Only params[0] is queried. A MalformedURLException and any other exception get
            // separate log lines, and both leave the empty list as the result.
            result = client.getPlanningDeviceList(params[0]);
        } catch (MalformedURLException ex) {
            Log.e("bau-mobil", TAG + " Download Merkmale:"
                    + ex.getLocalizedMessage());
        } catch (Exception ex){
            Log.e("bau-mobil", TAG + " Download Merkmale Exception:"
                    + ex.getLocalizedMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<FeatureQuery> result) {
        // The null check covers the case where showProgressDialog failed before a dialog was
        // created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // This runs only for publishProgress calls, and doInBackground in this class makes none.
        progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        // On cancellation Android calls this instead of onPostExecute, so the dialog is closed but
        // the listener receives nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        progress = 0;
        showProgressDialog(dialogTitle);
        deviceId = AppUtils.getDeviceId(context);
        // This call is not wrapped in a try, so an exception here propagates to whoever called
        // execute().
        client = new BauApiClient(AppState.getSettings().getServer(),
                AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
        super.onPreExecute();
    }
}
