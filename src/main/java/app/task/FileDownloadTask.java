/*
 * Downloads the binary value of a record identified by an Entity into the app's external cache
 * directory and passes either the updated Entity or the exception to a callback. onPreExecute
 * acquires a screen-dim wake lock, shows a cancelable spinner dialog and builds the BauApiClient.
 * doInBackground streams the GET response into the file named by the entity's note and writes the
 * file path and Content-Type back into the entity. onPostExecute and onCancelled release the lock
 * and dismiss the dialog, so they depend on onPreExecute having run.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import app.model.ResultCallback;

import app.model2.Entity;

import app.sync.BauApiClient;
import app.sync.HttpUtils;

import state.AppState;

public class FileDownloadTask extends AsyncTask<Entity, Integer, Object> {

    private static final String logTag = FileDownloadTask.class.getSimpleName()+",";

    private HttpURLConnection connection;
    ProgressDialog progressDialog;

    protected int progress = 0;
    protected int progressMax = 65;
    protected boolean cancelled = false;
    private File outputFile = null;

    private Activity activity=null;
    private ResultCallback callback = null;

    private Context context;
    PowerManager powerManager=null;
    PowerManager.WakeLock wakeLock=null;

    private String deviceId;

    private BauApiClient syncClient;



    public FileDownloadTask(Activity activity, ResultCallback callback){
            this.context = activity.getApplicationContext();
            this.activity = activity;
            this.callback = callback;
    }

    /**
     * Returns null when the resolved file's canonical path does not start with the cache directory
     * plus a separator, as with a name like ../x that resolves above it; an IOException also
     * leaves null.
     */
    private File buildCacheFile(String filename) {
        File homeFile = new File(context.getExternalCacheDir().getAbsolutePath());
        File fn = null;
        try {
            String basePath = homeFile.getCanonicalPath();
            fn = new File(basePath + "/" + filename);
            if (!fn.getCanonicalPath().startsWith(basePath + File.separator)) {
                Log.e("bau-mobil", logTag + " Download target outside cache directory: " + filename);
                fn = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fn;
    }

    private void showProgressDialog() {
        // The dialog is created once and reused on later calls; cancelling it only sets the
        // cancelled flag.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setProgress(0);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(R.string.Dialog_Download_Daten);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                }
            });
            progressDialog.show();
        } else
            progressDialog.show();
    }


    @Override
    protected Object doInBackground(Entity... params) {
        try {

            // The entity id is formatted into the key path, so id 12 gives
            // .../tbl_FahrzeugGeraet_Qualifikation(12)/$value.
            String qualiFikationsPath = String.format("%s/tbl_FahrzeugGeraet_Qualifikation(%s)/$value", syncClient.getServiceUrl(),params[0].id);

            connection = HttpUtils.openGetRequest(qualiFikationsPath, 30,deviceId,false);
            // url is cleared before the transfer and set to the local file path only after a
            // complete download.
            params[0].url = null;

            InputStream input = connection.getInputStream();

            File root = Environment.getExternalStorageDirectory();

            // A null from buildCacheFile makes the FileOutputStream constructor throw a
            // NullPointerException, which is caught below and returned as the result.
            outputFile = buildCacheFile(params[0].note);

            FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile);


            byte data[] = new byte[1024];
            int count = 0;
            long total = 0;
            while ((count = input.read(data)) > 0) {
                total += count;
                output.write(data, 0, count);
                // Progress is the cumulative byte count, not a percentage; three full 1024-byte
                // reads publish 1024, 2048 and 3072.
                publishProgress((int)total);
            }

            output.close();
            Log.i("bau-mobil", logTag+" Download "+ this.outputFile.getAbsolutePath()+" complete");

            // The path field receives the response MIME type, such as image/jpeg, while url holds
            // the file location.
            params[0].path = connection.getHeaderField ("Content-Type");

            params[0].url = this.outputFile.getAbsolutePath();

            // Success returns the same Entity instance the caller passed in; failures return the
            // Exception, so the callback has to check the type.
            return params[0];

        } catch (MalformedURLException e) {

            Log.e("bau-mobil", logTag + " Download Foto:" + e.getLocalizedMessage());
            return e;
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " Download Foto Exception:" + e.getLocalizedMessage());
            return e;
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }




    @Override
    protected void onCancelled() {
        wakeLock.release();
        if ((progressDialog!=null) && (progressDialog.isShowing()))
            progressDialog.dismiss();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object r) {
        wakeLock.release();

        Log.d("bau-mobil", logTag +" Download Bau-mobil Wakelock released");

        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();

        if (callback!=null)
            callback.onResult(r);
    }

    @Override
    protected void onPreExecute() {
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, this.getClass().getName());
        wakeLock.acquire();

        progress = 0;

        showProgressDialog();

        deviceId= AppUtils.getDeviceId(context);
        syncClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());

        super.onPreExecute();
    }
}
