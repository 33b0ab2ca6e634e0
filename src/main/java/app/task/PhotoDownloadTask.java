/*
 * Downloads the raw bytes of one cost-center document by its UUID and decodes them into a Bitmap,
 * with a cancellable spinner shown meanwhile. onPreExecute shows the dialog and builds the client.
 * doInBackground opens a GET request for the document under the client's service URL, reads the
 * whole stream into memory and publishes the running byte count. onPostExecute closes the dialog
 * and hands the result to the callback. The result is a Bitmap, null when the bytes cannot be
 * decoded, or the Exception that ended the download, so the receiver has to check its type.
 */
package app.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.UUID;

import app.model.ResultCallback;
import app.model2.PhotoRecord;
import app.sync.BauApiClient;
import app.sync.HttpUtils;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class PhotoDownloadTask extends AsyncTask<UUID, Integer, Object> {

    private BauApiClient client;
    /**
     * Opened in doInBackground for the single request this task makes.
     */
    private HttpURLConnection connection;
    protected int progress = 0;
    /**
     * Set to true by the dialog's cancel listener.
     */
    protected boolean cancelled = false;
    private Activity activity = null;
    private String dialogText = "";
     private String deviceId;
    private ResultCallback callback = null;
    ProgressDialog progressDialog;
    private Context context;

    /**
     * Creates the spinner dialog on first use, with a transparent window background, touches
     * outside ignored and the back key allowed to cancel; later calls only replace the message.
     * Any exception is swallowed.
     */
    private void showProgress(String text) {
        try {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(this.context);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                this.progressDialog.setIndeterminate(false);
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

    private static final String logTag = PhotoDownloadTask.class.getSimpleName() + ",";


    public PhotoDownloadTask(Context context, ResultCallback callback) {
        this.callback = callback;
        this.context = context;
        // The dialog text is looked up at construction, so the context must already resolve
        // resources here.
        this.dialogText = context.getResources().getString(R.string.Dialog_DownloadFoto);
    }

    @Override
    protected Object doInBackground(UUID... params) {
        try {
            // Only the first UUID is used; the URL ends in the OData $value segment, which asks
            // for the entity's raw content, as in service URL +
            // "/Kostenstelle_Dokumente(guid'<uuid>')/$value".
            this.connection = HttpUtils.openGetRequest(client.getServiceUrl() + String.format("/Kostenstelle_Dokumente(guid'%s')/$value", String.valueOf(params[0])), 30, deviceId, false);
            InputStream input = this.connection.getInputStream();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int size = 0;
            int current = 0;
            // Reads chunks of up to 1024 bytes until read returns -1 at end of stream; a read of 0
            // also ends the loop.
            while ((size = input.read(buffer)) > 0) {
                stream.write(buffer, 0, size);
                current += size;
                // Publishes the cumulative byte count; for example, three full reads report 1024,
                // 2048 and then 3072.
                this.publishProgress(current);
            }
            stream.close();
            byte data[] = stream.toByteArray();
            // BitmapFactory returns null when the bytes are not a decodable image, and the
            // callback then receives null.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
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
        // Receives the cumulative byte count published in doInBackground.
        this.progressDialog.setProgress(progress[0]);
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onCancelled() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object param) {
        // A PhotoRecord result is written to the local database before the dialog closes and the
        // callback runs.
        if (param != null && param instanceof PhotoRecord){
            PhotoRecord record = (PhotoRecord)param;
           AppState.getDatabase().updateFoto(record);
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // The callback receives the Bitmap, null or the Exception unchanged.
        if (this.callback != null)
            this.callback.onResult(param);
    }

    @Override
    protected void onPreExecute() {
        this.progress = 0;
        this.showProgress(this.dialogText);
        this.deviceId = AppUtils.getDeviceId(context);
        // Built outside any try, so an exception from the constructor propagates out of
        // onPreExecute on the UI thread.
        this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
        super.onPreExecute();
    }
}
