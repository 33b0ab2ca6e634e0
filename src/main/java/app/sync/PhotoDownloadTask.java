/*
 * Downloads one photo's binary content from the data service into a temporary image file, showing
 * a cancelable progress dialog and holding a wake lock. onPreExecute, on the UI thread, takes the
 * wake lock, shows the dialog and creates the auth token and API client that doInBackground relies
 * on, so the task must be started with execute and the photo id as its first argument.
 * doInBackground returns either the updated PhotoRecord or the exception it caught. onPostExecute
 * releases the wake lock, saves a returned record to the database and passes the result to the
 * callback.
 */
package app.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.UUID;

import app.model.ResultCallback;

import app.model2.PhotoRecord;

import state.AppState;

public class PhotoDownloadTask extends AsyncTask<Integer, Integer, Object> {
    private static final String logTag = PhotoDownloadTask.class.getSimpleName() + ",";

    private Context context;

    private String authToken;

    private BauApiClient client;
    ProgressDialog progressDialog;

    protected int progress = 0;
    protected int limit = 65;
    /**
     * Set to true when the user cancels the progress dialog.
     */
    protected boolean cancelled = false;
    private HttpURLConnection connection;
    private int status;
    private File targetFile = null;
    private Activity activity = null;
    private ResultCallback callback = null;

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    private PhotoRecord foto;

    /**
     * Only the application context is kept for system services, while the activity is needed to
     * show the dialog.
     */
    public PhotoDownloadTask(Activity activity, ResultCallback longCallback, PhotoRecord foto) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.callback = longCallback;
        this.foto = foto;
    }

    /**
     * Stores the new file's absolute path in foto.plate, which onPostExecute later saves. A
     * description other than SERVER becomes the prefix with its last extension removed, so
     * a.png.jpg gives prefix a.png and suffix .png. Without a usable description, the prefix is
     * foto plus a random UUID and the suffix is .jpg, and createTempFile adds more random
     * characters to the name.
     */
    private File createTempImageFile() throws IOException {
        // Create an image file name
        String prefix = "foto";
        String suffix = ".png";
        if (foto.description != null && !foto.description.isEmpty()
                && !foto.description.equals("SERVER")) {
            prefix = foto.description.replaceFirst("[.][^.]+$", "");
            suffix = prefix.toLowerCase().contains(".png") ? ".png" : ".jpg";
        } else {
            prefix += UUID.randomUUID().toString() + "_";
            suffix = ".jpg";
        }
        File result = File.createTempFile(prefix, suffix, AppUtils.getPhotoStorageDir());
        foto.plate = result.getAbsolutePath();
        return result;
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(R.string.Dialog_DownloadFoto);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    cancelled = true;
                }
            });
            progressDialog.show();
        } else
            progressDialog.show();
    }

    @Override
    protected Object doInBackground(Integer... params) {
        try {
            // The record passed in is replaced by a database lookup when it is missing or its
            // quality field differs from the requested id.
            if (foto == null || foto.quality != params[0])
                foto = AppState.getDatabase().getPhotoRecord(params[0]);
            if (foto != null)
                progressDialog.setMax(foto.rows);
            // Passing false stops openGetRequest from throwing on a 404. getInputStream then
            // throws for that status, and the general catch returns the exception.
            connection = HttpUtils.openGetRequest(client.getServiceUrl() + "/Fotos(" + params[0] + ")/$value", 30,
                    authToken, false);
            InputStream in = connection.getInputStream();
            File sdCard = Environment.getExternalStorageDirectory();
            targetFile = createTempImageFile();
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(targetFile), targetFile);
            int lenBuffer;
            byte[] buf = new byte[1024];
            int countFragments = 0;
            // Progress is published as the running byte total, measured against a maximum taken
            // from the record's rows field.
            while ((lenBuffer = in.read(buf)) > 0) {
                fos.write(buf, 0, lenBuffer);
                countFragments += lenBuffer;
                publishProgress(countFragments);
            }
            fos.close();
            Log.i("bau-mobil", logTag + " Download " + foto.plate + " complete");
            foto.sortIndex = status;
            return foto;
        } catch (MalformedURLException ex) {
            Log.e("bau-mobil", logTag + " Download Foto:" + ex.getLocalizedMessage());
            return ex;
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + " Download Foto Exception:" + ex.getLocalizedMessage());
            return ex;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        // Releases the wake lock taken in onPreExecute; the callback is not called on this path.
        wakeLock.release();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        wakeLock.release();
        Log.d("bau-mobil", logTag + " Download Bau-mobil Wakelock released");
        // Only a successful download is written back to the database, while an exception result
        // reaches the callback unchanged.
        if (result != null && result instanceof PhotoRecord) {
            AppState.getDatabase().updateFoto((PhotoRecord) result);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (callback != null)
            callback.onResult(result);
    }

    @Override
    protected void onPreExecute() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen dimmed but on during the download, and ON_AFTER_RELEASE keeps it on
        // briefly after release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, getClass().getName());
        wakeLock.acquire();
        progress = 0;
        showProgressDialog();
        authToken = AppUtils.getDeviceId(context);
        client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(),
                authToken, context, AppState.getSettings().isUseWebServer());
        super.onPreExecute();
    }

}
