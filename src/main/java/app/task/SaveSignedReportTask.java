/*
 * Uploads a signature image and signer name for an existing report and, on success, gives the
 * listener the report's download URL. onPreExecute builds the BauApiClient and derives the URL
 * from the service URL and the report GUID. doInBackground sends the signature and then waits one
 * second. onPostExecute passes the URL to the listener, or null when the send failed.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.UUID;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import state.AppState;

public class SaveSignedReportTask extends AsyncTask<UUID, UUID, Boolean> {
    private BauApiClient client;
    private Context context;
    private UUID reportGuid;
    private String deviceId;
    private String serviceUrl;
    private String reportUrl;
    private String signerName;
    private Bitmap signatureImage;

    private ResultCallback listener = null;

    @Override
    protected void onPreExecute() {

        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient(
                    AppState.getSettings().getServer(), AppState.getSettings().getPortNumber()
                    , deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
            // Uses the same URL pattern as the report creation: the service URL, then the document
            // path with the GUID. A null reportGuid throws here, gets logged, and leaves reportUrl
            // null.
            reportUrl = String.format("%s/Kostenstelle_Dokumente(guid'%s')/$value"
                    , serviceUrl, reportGuid.toString());
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute CreateSignedReportTask " + ex.getMessage());
        }
    }


    @Override
    protected Boolean doInBackground(UUID... params) {
        Boolean result = false;
        try {
            // Any exception, including one caused by a null client, keeps the result false.
            result = client.sendSignature(signatureImage, signerName, reportGuid);
            // Pauses the worker for one second after the send, before the result is delivered.
            Thread.sleep(1000);
        } catch (Exception ex) {
            Log.e("bau-mobil", "doInBackground CreateSignedReportTask " + ex.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // On success the listener receives the URL string computed in onPreExecute; on failure
            // it receives null.
            if(result){
                Log.d("bau-mobil","SingnedReport :" + reportUrl);
                listener.onResult(reportUrl);
            }else{
                listener.onResult(null);
            }
        }
    }

    /**
     * All inputs come from the constructor; the UUID execute arguments are never read.
     */
    public SaveSignedReportTask(Context c, UUID reportGuid,String signerName, Bitmap  image, ResultCallback listener) {
        context = c;
        this.listener = listener;
        this.reportGuid = reportGuid;
        this.signatureImage = image;
        this.signerName = signerName;
    }
}
