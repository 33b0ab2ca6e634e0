/*
 * Uploads a bitmap as a JPEG to a server document resource in the background and hands the
 * document UUID to a callback on success. onPreExecute builds the BauApiClient from AppState
 * settings and the device id. doInBackground uses that client to obtain or reuse a document UUID,
 * sends the compressed bytes with an HTTP PUT through a ProgressStream, and maps the response code
 * to either the UUID or null. onPostExecute calls the callback only for a non-null result, so a
 * failed upload produces no callback at all.
 */
package app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

import app.model.ProgressStream;
import app.model.ResultCallback;

import app.sync.BauApiClient;
import app.sync.HttpUtils;

import de.bravonor.baumobil.AppUtils;

import org.json.JSONObject;

import state.AppState;

public class CostCenterPhotoUploadTask extends AsyncTask<Integer, Integer, UUID> {

    private Context context;
    private BauApiClient syncClient;
    private HttpURLConnection connection;
    private Bitmap bitmap;

    private ResultCallback callback;


    private String costCenterId;

    private String deviceId;

    /**
     * Target document UUID; doInBackground may replace it with a server-created id, and it is the
     * value returned on success.
     */
    private UUID documentId;



    public CostCenterPhotoUploadTask(Context context, Bitmap bitmap, UUID documentId, ResultCallback callback){
       this.bitmap = bitmap;
       this.context = context;
       this.callback = callback;
       this.documentId = documentId;
    }

    @Override
    protected void onPreExecute(){
        deviceId= AppUtils.getDeviceId(context);
        try {
            // If building the client throws, syncClient stays null, the first call in
            // doInBackground throws, and the task ends with null.
            syncClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());
            costCenterId = syncClient.getServiceUrl();
        } catch (Exception e){
            Log.e("bau-mobil","onPreExecute Sync KostenstellenFotoUploadTask "+e.getMessage());
        }
    }

    @Override
    protected UUID doInBackground(Integer... i){
        int code;
        try {
            syncClient.getServiceUrl();
            // A null id, or one equal to the UUID parsed here, makes the server create a new
            // document for the number in i[0]; any other id is used as the PUT target as given.
            if (documentId == null || documentId.equals(UUID.fromString("00000000-0000-0000-0000-000000000000")))
                documentId = syncClient.createCostCenterDocumentUuid(i[0]);
            // The id is formatted into the key path, giving
            // /Kostenstelle_Dokumente(guid'<id>')/$value, which addresses the document's binary
            // value.
            connection= HttpUtils.openPut(syncClient.getServiceUrl()+String.format("/Kostenstelle_Dokumente(guid'%s')/$value", String.valueOf(documentId)),deviceId);
            connection.setRequestProperty("Content-type", "image/jpeg");
            // The Slug header carries the same number i[0] as text, so 42 becomes "42".
            connection.setRequestProperty("Slug", String.valueOf(i[0]));

            ByteArrayOutputStream o = new ByteArrayOutputStream();

            // Quality 100 asks for maximum JPEG quality, and the whole compressed image is held in
            // memory as a byte array before sending.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);

            byte[] bitmapData = o.toByteArray();

            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

            Long streamLength = new Long(bitmapData.length);

            ProgressStream progressStream = new ProgressStream(bs, streamLength);

            connection.setRequestProperty("Content-Length", String.valueOf(streamLength));

            connection.setDoOutput(true);
            connection.setDoInput(true);
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the
            // body is streamed rather than buffered.
            connection.setChunkedStreamingMode(0); // activate streaming mode
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());

            progressStream.setProgressListener(progressListener);
            // writeTo copies the bytes into the request body and drives progressListener while it
            // does so; the body stream is closed before the response code is read.
            progressStream.writeTo(out);


            out.close();
            connection.connect();

          code = connection.getResponseCode();
          // 201 and 204 leave the switch and return documentId; 404 is logged, its JSON body is
          // read, and it also returns documentId; any other code logs the server's error text and
          // returns null.
          switch (code) {
              case HttpURLConnection.HTTP_CREATED: // 201
                  JSONObject responseObject = HttpUtils.readJsonObject(connection);
                  JSONObject resultObject  = responseObject.getJSONObject("d");
                  break;
              case HttpURLConnection.HTTP_NO_CONTENT:  //204

                  break;
              case HttpURLConnection.HTTP_NOT_FOUND:
                  Log.e("bau-mobil", "Foto Update Upload doInBackground (404) No Rights on Directory");
                  connection.getResponseCode();
                  JSONObject res = HttpUtils.readJsonObject(connection);

                  JSONObject resultObject404 = res.getJSONObject("d");

                  break;
              default:
                  String errMsg = HttpUtils.readErrorResponse(connection.getResponseCode(), connection);
                  if (errMsg != null)
                      Log.e("bau-mobil","Upload to Dokument not succesfull:"+errMsg);
                  return null;
              }
        } catch (Exception e) {
            // Any exception, including a JSON parse failure on the 201 or 404 body, ends the task
            // with null.
            Log.e("bau-mobil","Sync KostenstellenFotoUploadTask "+e.getMessage());
            return null;
        }
        return documentId;
    }

    ProgressStream.ProgressListener progressListener = new ProgressStream.ProgressListener() {
        // publish progress only every 25 percent
        public void onProgress(int percent) {
            // Only percent values that are multiples of 25 reach onProgressUpdate; a report of 50
            // passes, 51 is dropped.
            if (percent % 25 == 0)
                publishProgress(percent);
        }
    };


    @Override
    protected void onPostExecute(UUID uploadId){
        // A null result or a missing callback skips notification entirely.
        if (uploadId !=null && callback!=null) {
            callback.onResult(uploadId);
        }
        super.onPostExecute(uploadId);
    }

}
