/*
 * Uploads the file attached to a characteristic entity and then sends its qualification data to
 * the server. onPreExecute acquires a screen-dim wake lock, shows a dialog and builds the API
 * client from the settings. doInBackground first gives an entity without an id a server id through
 * a dummy qualification. It then streams the file at the entity's uri with a PUT to the
 * qualification's $value resource and finally sends the qualification fields as JSON through a
 * merge request. A failed file upload is only logged, and the merge still runs. The merge's HTTP
 * status becomes the result, which onPostExecute passes to the listener after releasing the wake
 * lock and dismissing the dialog.
 */
package app.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.model.ProgressStream;
import app.model.ResultCallback;
import app.model2.Entity;
import app.sync.BauApiClient;
import app.sync.HttpUtils;
import app.sync.JsonPayloadBuilder;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Lädt die Datei eines Merkmals hoch und überträgt anschließend die Qualifikation
 * (ohne Id wird vorher eine Dummy-Qualifikation angelegt)
 */
public class MerkmalUploadTask extends AsyncTask<Entity, Integer, Integer> {

    private Context context;
    private String endpoint;
    private BauApiClient service;
    private String baseUrl;
    /**
     * Used first for the file PUT, which is disconnected in its finally block, then reassigned for
     * the merge request.
     */
    private HttpURLConnection connection;
    private ResultCallback listener;
    ProgressDialog progressDialog;
    PowerManager powerManager = null;
    /**
     * Acquired in onPreExecute and released in onPostExecute, so the screen stays on, dimmed, for
     * the whole upload.
     */
    PowerManager.WakeLock wakeLock = null;
    protected int progress = 0;
    /**
     * Set by the dialog's cancel listener.
     */
    protected boolean cancelled = false;

    private void showDialog(){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setTitle(R.string.Dialog_Upload_Daten);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                }
            });
            progressDialog.show();
        } else {
            progressDialog.show();
        }
    }

    ProgressStream.ProgressListener progressListener = new ProgressStream.ProgressListener() {
        @Override
        public void onProgress(int progress) {
            // Only values divisible by 25 reach publishProgress, so 50 passes and 51 does not,
            // which limits updates posted to the UI thread.
            if (progress % 25 == 0) {
                publishProgress(progress);
            }
        }
    };

    public MerkmalUploadTask(Context context, ResultCallback listener){
        this.context = context;
        this.listener = listener;

    }

    @Override
    protected Integer doInBackground(Entity... params) {
        int result = 0;
        Entity master = null;
        try {
            master = params[0];
            // An id of 0 means the entity has no server record yet. The id returned for the dummy
            // qualification, built from rowCount and kind, is written into the caller's entity. An
            // exception here is swallowed and leaves the id at 0.
            if(master.id == 0)
                master.id = service.createDummyQualification(master.rowCount, master.kind);
        } catch (Exception ex){}

        // Without a uri the file step is skipped, but the qualification merge below still runs.
        if(master != null && master.uri != null) {
            try {
                // This length is used both as the Content-Length header and as the total that
                // ProgressStream reports against.
                long size = context.getContentResolver().openAssetFileDescriptor(master.uri, "r").getLength();
                ContentResolver cR = context.getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = mime.getExtensionFromMimeType(cR.getType(master.uri));
                // For id 42 the target is the service URL followed by
                // /tbl_FahrzeugGeraet_Qualifikation(42)/$value.
                this.connection = HttpUtils.openPut(service.getServiceUrl() + String.format("/tbl_FahrzeugGeraet_Qualifikation(%s)/$value", String.valueOf(master.id)), baseUrl);
                InputStream inputStream = context.getContentResolver().openInputStream(master.uri);
                ProgressStream progressStream = new ProgressStream(inputStream, size);
                this.connection.setRequestProperty("Content-Length", String.valueOf(size));
                this.connection.setDoOutput(true);
                this.connection.setDoInput(true);
                // A chunk length of 0 selects HttpURLConnection's default chunk size, so the body
                // is streamed rather than buffered whole in memory.
                this.connection.setChunkedStreamingMode(0);

                DataOutputStream dos = new DataOutputStream(this.connection.getOutputStream());
                progressStream.setProgressListener(progressListener);
                // Copies the input stream into the request body and reports progress to
                // progressListener along the way.
                progressStream.writeTo(dos);
                dos.close();
                this.connection.connect();
                int code = this.connection.getResponseCode();
                // Status 201 or 204 counts as a successful upload. Any other status is logged with
                // the server's error body, and neither outcome changes the returned result.
                if (code == HttpURLConnection.HTTP_CREATED || code == HttpURLConnection.HTTP_NO_CONTENT) {
                    // create success
                    Log.d("bau-mobil", "Document Upload succesfull");
                } else {
                    String errorResponse = HttpUtils.readErrorResponse(this.connection.getResponseCode(), this.connection);
                    Log.e("bau-mobil", "Document Upload not succesfull:" + errorResponse);
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", "Document Upload not Ex::" + ex.getMessage());
            } finally {
                // Runs after both success and exception, so the next request starts from a closed
                // connection.
                if (this.connection != null)
                    this.connection.disconnect();
            }
        }

        try {
            this.connection = HttpUtils.openMerge(service.getServiceUrl() + String.format("/tbl_FahrzeugGeraet_Qualifikation(%s) ", String.valueOf(master.id)), baseUrl);
            // endpoint is the service URL captured in onPreExecute.
            JSONStringer post = JsonPayloadBuilder.buildQualifikationStringer(master, endpoint);
            int code = HttpUtils.postStringer(this.connection, post);
            // The listener receives this merge status, for example 204. If an exception occurs
            // before this line, result stays 0.
            result = code;
            String errorResponse = "";
            JSONObject object;
            switch (code){
                case 204:
                    break;
                case 404:
                    Log.e("bau-mobil", "MerkmalUploadTask Update Upload doInBackground (404)");
                    // For 404 the status is read again from the connection and the response body
                    // is parsed down to its "d" object.
                    result = this.connection.getResponseCode();
                    object = HttpUtils.readJsonObject(this.connection);
                    object = object.getJSONObject("d");
                    break;
                case 201:
                    object = HttpUtils.readJsonObject(this.connection);
                    object = object.getJSONObject("d");
                    break;
                default:
                    // For any other status the error body is read and logged when present.
                    errorResponse = HttpUtils.readErrorResponse(this.connection.getResponseCode(), this.connection);
                    if (errorResponse != null)
                        Log.e("bau-mobil", "MerkmalUploadTask not succesfull:" +errorResponse);
                    break;
            }

        } catch(Exception ex){
            Log.e("bau-mobil", "MerkmalUploadTask ex:" +ex.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Pairs with the acquire in onPreExecute.
        wakeLock.release();
        if (progressDialog != null)
            progressDialog.dismiss();
        if (result != null && listener!= null)
            listener.onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays on a
        // little longer after the upload ends.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                getClass().getName());
        wakeLock.acquire();
        showDialog();
        baseUrl = AppUtils.getDeviceId(context);
        try {
            service = new BauApiClient(AppState.getSettings().getServer(),
                    AppState.getSettings().getPortNumber(),
                    baseUrl, context,
                    AppState.getSettings().isUseWebServer());
            // Stored so doInBackground can pass it to the JSON payload builder.
            endpoint = service.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute Sync KostenstellenFotoUploadTask " + ex.getMessage());
        }
    }
}
