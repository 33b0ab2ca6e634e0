/*
 * Downloads a URL into a given file in the background and passes either the File or the exception
 * to a callback. onPreExecute tries to acquire a wake lock, then sets the device id and builds the
 * BauApiClient. doInBackground uses the device id for the GET and streams the body to outputFile
 * in reads of up to 1 KB. onPostExecute and onCancelled release the lock only if one was created.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import app.model.ResultCallback;

import app.sync.BauApiClient;
import app.sync.HttpUtils;

import de.bravonor.baumobil.AppUtils;

import state.AppState;

public class PhotoDownloadTask2 extends AsyncTask<Integer, Integer, Object> {

    private static final String logTag = PhotoDownloadTask2.class.getSimpleName()+",";

    private HttpURLConnection connection;
    private BauApiClient syncClient;
    private String url;
    private File outputFile = null;
    private ResultCallback callback = null;

    private Context context;
    PowerManager powerManager=null;
    PowerManager.WakeLock wakeLock=null;

    private String deviceId;

    protected boolean cancelRequested = false;

    public PhotoDownloadTask2(Context context, ResultCallback callback, String url, File outputFile ){
            this.context = context;
            this.callback = callback;
            this.url = url;
            this.outputFile = outputFile;
    }

    @Override
    protected Object doInBackground(Integer... params) {
        try {

            // deviceId comes from onPreExecute, which runs first on the UI thread before this
            // background step.
            connection = HttpUtils.openGetRequest(url, 30, deviceId, false);


            InputStream input = connection.getInputStream();

            FileOutputStream output  = SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile);

            byte data[] = new byte[1024];
            int count;
            // The loop ends when read returns 0 or -1; no progress is published, so
            // onProgressUpdate only ever calls super.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }

            output.close();

            // The log shows the stream object's string form, not the file path.
            Log.i("bau-mobil", logTag+" Download "+output.toString()+" complete");

            // Success returns the output File; any failure returns the caught Exception instead,
            // so callers tell the two apart by type.
            return outputFile;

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
        super.onProgressUpdate(progress);
    }


    @Override
    protected void onCancelled() {
        if (wakeLock!=null) wakeLock.release();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object r) {
        if (wakeLock!=null) wakeLock.release();

        Log.d("bau-mobil", logTag +" Download Bau-mobil Wakelock released");


        if (callback!=null)
            callback.onResult(r);
    }

    @Override
    protected void onPreExecute() {
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A failure to create or acquire the lock is only logged and may leave wakeLock null,
        // which the null checks in onPostExecute and onCancelled allow for.
        try {
            wakeLock = powerManager.newWakeLock(536871040, this.getClass().getName());
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e("bau-mobil",logTag+":"+e.getMessage());
        }
        deviceId= AppUtils.getDeviceId(context);
        syncClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());
        super.onPreExecute();
    }
}
