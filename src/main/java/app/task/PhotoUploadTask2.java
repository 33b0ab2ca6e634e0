/*
 * Uploads the photos of one or more photo documentations to the server's Fotos endpoint on a
 * worker thread and marks each uploaded photo. onPreExecute prepares everything doInBackground
 * needs: credentials, the API client and photo URL, the local store, a one-time network check and
 * the phone-state listener. For each pending photo, the image is sent by POST or PUT and its
 * metadata by a second MERGE request. After a photo is handled, the document may be submitted with
 * the last status. The connection field is shared, so the cancel handlers can disconnect the
 * request in flight. Each end path, onPostExecute or onCancelled, unregisters the receiver and
 * stops the phone listener.
 */
package app.task;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.util.Log;

import app.model.ConnectivityReceiver;
import app.model.LocalDatabase;
import app.model.NetworkStateListener;
import app.model.ProgressStream;
import app.model2.PhotoDocumentation;
import app.model2.PhotoRecord;
import app.sync.BauApiClient;
import app.sync.HttpUtils;
import app.sync.JsonPayloadBuilder;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.JSONStringer;

import state.AppState;

public class PhotoUploadTask2 extends AsyncTask<Integer, Integer, Integer> {
    private Context context;
    private String credentials;
    private IntentFilter cancelFilter;

    private  BauApiClient webService;
    private String serviceUrl;
    private String photosUrl;

    /**
     * Holds the request in flight, so the cancel handlers can disconnect it from the UI thread.
     */
    private HttpURLConnection connection;
    private NetworkStateListener phoneListener = null;
    /**
     * Captured once in onPreExecute and not refreshed during the upload.
     */
    private boolean networkAvailable;
    private ConnectivityReceiver connectivityReceiver;
    private LocalDatabase photoStore;


    public PhotoUploadTask2(Context context) {
        this.context = context;
        photoStore = new LocalDatabase(context);
        phoneListener = new NetworkStateListener();
        connectivityReceiver = new ConnectivityReceiver();
    }





    // Funktion mit der die Phone Liste abgestellt wird
    private void clearPhoneListener() {
        // Passing LISTEN_NONE stops all callbacks; it is skipped when the shared telephony manager
        // or the listener is missing.
        try {
            if (AppUtils.telephonyManager != null) {
                if (phoneListener != null) {
                    AppUtils.telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", " could not set No Phonelistner");
        }
    }

    // Funktion mit der die Phone Liste aktiviert wird
    private void setPhoneListener() {
        // Subscribes to service state, data connection state and signal strength changes, which
        // feed phoneListener.isFastNetwork().
        try {
            if (AppUtils.telephonyManager != null) {
                if (phoneListener != null) {
                    AppUtils.telephonyManager.listen(phoneListener,
                            PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", " could not set Phonelistner");
        }
    }
    
    
    

    protected Integer doInBackground(Integer ... values) {
        int totalCount = 0;
        // Counts every item, including ones already uploaded; for example, ids with 4 and 2 photos
        // give a total of 6.
        for (Integer value : values)
        {
            totalCount += new PhotoDocumentation(value).items.size();
        }
        // Each documentation is loaded a second time below for the actual upload.
        photoStore.setTotalCount(totalCount);
        int status = 0;
        int currentCount=0;
        for (Integer value : values) {
            try {
                PhotoDocumentation dokument = new PhotoDocumentation(value);
                for (PhotoRecord photoItem : dokument.items)

                {
                    // userId 0 marks a photo still to upload; it becomes 1 after a confirmed
                    // upload or when its file is missing.
                    if ((!isCancelled()) && (photoItem.userId == 0)) {
                        try {
                            System.gc();
                            // The system network state from onPreExecute is fixed, but the phone
                            // listener's fast-network check is asked again for each photo.
                            if ((networkAvailable) || (phoneListener.isFastNetwork()))
                            {

                                File imageFile = new File(photoItem.plate);
                                // File.length() returns 0 for a missing file.
                                long filelength = imageFile.length();

                                if ((!isCancelled()) && (photoItem.userId == 0) && (imageFile.exists()))
                                {
                                    // Counts only photos whose file exists and is attempted; it is
                                    // used as the thumbnail slot.
                                    currentCount++;
                                    try {
                                        Bitmap bitmap = photoItem.toBitmap();
                                        if (bitmap != null)
                                            photoStore.saveThumbnail(currentCount, bitmap);

                                        // quality holds the server photo id: 0 or less means a new
                                        // photo, sent by POST; otherwise a PUT goes to the keyed
                                        // URL, e.g. quality 57 gives photosUrl + "(57)".
                                        if (photoItem.quality <= 0)
                                        {
                                            connection = HttpUtils.openPost(photosUrl, credentials);
                                        }
                                        else
                                        {
                                            String id = "(" + String.valueOf(photoItem.quality) + ")";
                                            connection = HttpUtils.openPut( photosUrl + id, credentials);
                                        }

                                        connection.setRequestProperty("Content-type", "image/jpeg");
                                        connection.setRequestProperty("Slug", imageFile.getName());

                                        FileInputStream fileStream = SentryFileInputStream.Factory.create(new FileInputStream(imageFile), imageFile);
                                        ProgressStream progressStream = new ProgressStream(fileStream, filelength);
                                        connection.setRequestProperty ("Content-Length", String.valueOf(filelength));
                                        connection.setDoOutput(true);
                                        connection.setDoInput(true);
                                        // Chunk length 0 selects the default size, so the body is
                                        // streamed rather than buffered in memory.
                                        connection.setChunkedStreamingMode(0);

                                        OutputStream output = connection.getOutputStream();
                                        DataOutputStream dataStream = new DataOutputStream(output);

                                        progressStream.setProgressListener(progressListener);
                                        // Copies the file into the request body while
                                        // progressListener receives percentages.
                                        progressStream.writeTo (dataStream);
                                        dataStream.close();
                                        connection.connect();
                                        // A 404 clears all pending uploads in the store and
                                        // records 404, which makes onPostExecute keep the
                                        // notification; the check below then skips the photo.
                                        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                                        {
                                            Log.e("bau-mobil", "Foto Update Upload doInBackground (404) No Rights on Directory");
                                            photoStore.clearUploads();
                                            status = connection.getResponseCode();
                                        }
                                        // Anything but 201 Created skips the rest for this photo,
                                        // leaving userId 0 so a later run retries it; the finally
                                        // block still disconnects.
                                        if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                                            Log.e("bau-mobil", "Foto Upload not succesfull:" + HttpUtils.readErrorResponse(connection.getResponseCode(), connection));
                                            continue;
                                        }
                                        // The server's values replace the local id, file name and
                                        // content type used in the metadata request.
                                        JSONObject d = HttpUtils.readJsonObject(connection).getJSONObject("d");
                                        photoItem.quality = d.getInt("FotoId");
                                        photoItem.description = d.getString("FileName");
                                        photoItem.caption = d.getString("ContentType");
                                        // org.json returns the text "null" for a JSON null, so
                                        // both forms fall back to image/jpeg.
                                        if ((photoItem.caption == null) || (photoItem.caption.equals("null")))
                                            photoItem.caption = "image/jpeg";
                                        try {
                                            // The key is spelled as the server sends it; isNull is
                                            // true when the key is absent or null.
                                            boolean thumbnailNotExist = d.isNull("Tumbnail");
                                            JSONStringer payload = JsonPayloadBuilder.buildFotoStringer(photoItem, dokument.documentId, webService.getServiceUrl(),!thumbnailNotExist);
                                            String id = "(" + String.valueOf(photoItem.quality) + ")";
                                            // Reassigns the shared connection, so the finally
                                            // block disconnects this metadata request.
                                            connection = HttpUtils.openMerge( photosUrl + id, credentials );
                                            status = HttpUtils.postStringer(connection, payload);
                                            // Only 204 No Content marks the photo as uploaded; if
                                            // the server had no thumbnail, one is requested for
                                            // the new id.
                                            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                                                photoItem.userId = 1;
                                                if (thumbnailNotExist)
                                                    webService.createServerThumbnail(photoItem.quality);
                                            } else if (status == HttpURLConnection.HTTP_BAD_REQUEST){
                                               Log.e("bau-mobil","Foto Update Upload doInBackground (400 Badrequest) Check The Firewall!");
                                            } else if (status ==HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                Log.e("bau-mobil","Foto Update Upload doInBackground (401) check Web.config no Rights to Write!");
                                            } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                                                Log.e("bau-mobil","Foto Update Upload doInBackground (404) No Rights on Directory" );
                                                AppUtils.showToastWithBackground(context,R.string.error_Dataserver_Title,R.color.orange4);
                                            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                                                Log.e("bau-mobil","Foto Update Upload doInBackground (403) ISS PUT Missing for svc!" );
                                            } else if (status == 405) {
                                                Log.e("bau-mobil","Foto Update Upload doInBackground (405)  remove 'WebDAVModule'!" );
                                            }
                                            else{
                                                Log.e("bau-mobil","Foto Update Upload doInBackground recieve status code:" + String.valueOf(status));
                                            }
                                        } catch (Exception ex) {
                                             Log.e("bau-mobil", "Foto Update Upload doInBackground:" + ex.getLocalizedMessage());
                                        }

                                    } catch (Exception ex) {
                                         Log.e("bau-mobil", "Foto Upload doInBackground:" + ex.getLocalizedMessage());
                                    } finally {
                                        connection.disconnect();
                                    }
                                    // a photo that went through the upload does not submit the document status
                                    continue;
                                }
                                else if ((!imageFile.exists()) && (photoItem.userId == 0))
                                {
                                    // A missing file is marked done so it is not retried, and
                                    // status 2 lets the document be submitted below.
                                    photoItem.userId = 1;
                                    Log.e("bau-mobil","Foto upload skiped,because File:" +photoItem.plate + " not exist");
                                    status= 2;
                                }
                            } else {
                                // -1 keeps the submit check below from running. The 4-second sleep
                                // paces the skips while the network is bad, and the continue moves
                                // to the next photo.
                                status = -1;
                                Log.e("bau-mobil","Foto upload skiped,because bad Network!");
                                String message = context.getResources().getString(R.string.Dialog_NoFotoUploadBadNetwork);;
                                photoStore.showMessage(message);
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {
                                    Log.e("bau-mobil", "Fotouploadtask :" + e.toString());
                                }
                              continue;
                            }
                        } catch (Exception ex) {
                            Log.e("bau-mobil", " Fotoupload Task:" + ex.getMessage());
                             Log.e("bau-mobil", " Fotoupload Task:" + ex.getStackTrace());
                        }
                    }
                    // status carries over between photos and documents, so an already uploaded
                    // photo can trigger submit with the previous photo's code. For example, 204
                    // from the previous photo gives submit(204), while 0, -1 and codes of 400 and
                    // above never submit.
                    if ((status > 0) && (status < 400))
                        dokument.submit(status);
                }
            } catch (Exception ex) {
                Log.e("bau-mobil", "FotouploadTask:" + ex.toString());
            }
        }

        // Returns the last status set, or 0 if no photo changed it.
        return status;
    }

    protected void onPreExecute(){

        credentials = AppUtils.getDeviceId(context);
        cancelFilter = new IntentFilter();
        cancelFilter.addAction("de.bravonor.ActionCancelUpload");
        // Listens for the cancel-upload action; the receiver is unregistered in onPostExecute or
        // onCancelled(Integer).
        context.registerReceiver(connectivityReceiver, cancelFilter);
        webService = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(),
                credentials, context, AppState.getSettings().isUseWebServer());

        serviceUrl = webService.getServiceUrl();
        // All photo requests target this collection URL, with "(id)" appended for existing photos.
        photosUrl = webService.getServiceUrl() + "/Fotos";
        photoStore.prepare();
        final ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when an active network exists and is connected or connecting.
        networkAvailable = ! ((info == null) || (!info.isConnectedOrConnecting()));
        setPhoneListener();
    }

    /**
     * Runs on the UI thread and forwards only multiples of 25 to the notification, e.g. 75 but not
     * 76.
     */
    protected void onProgressUpdate(Integer... values) {
        try {
            if (!isCancelled()) {
                // 1871245823 is the id of the upload notification
                if ((values[0] % 25) == 0)
                    photoStore.updateProgress(values[0], 1871245823);
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", "Fotoupload onProgress:" + ex.getMessage());
        }
    }

    /**
     * Shows the user-break message, releases the receiver, the connection, the notification and
     * the phone listener. Because super calls onCancelled() below, that cleanup also runs there a
     * second time, so edits to either override affect this path.
     */
    protected void onCancelled(Integer result){
       try {
            String message = context.getResources().getString(R.string.error_UserBreak);
            photoStore.showMessage(message);
            try{
            // unregisterReceiver throws if the receiver is no longer registered, so the failure is
            // only logged.
            context.unregisterReceiver(connectivityReceiver);}
            catch(Exception ex)
            { Log.d("bau-mobil", "unregisterReceiver (FotoUpload ");
            }

            try {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        Log.e("bau-mobil", "Fotoupload onCancelled:" + ex.getMessage());
                    }
                }
            } finally {
                try {
                    photoStore.hideNotification(1871245823);
                    clearPhoneListener();
                } catch (Exception ex) {
                    Log.e("bau-mobil", "Fotoupload onCancelled (finally):" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", "Cancel Fotoupload:" + ex.getMessage());
        }
        // AsyncTask's onCancelled(Integer) also invokes onCancelled()
        super.onCancelled(result);
    }

    /**
     * Also reached through super.onCancelled(result); every step is guarded so a failure here does
     * not escape.
     */
    @Override
    protected void onCancelled() {
        try {
            String message = context.getResources().getString(R.string.error_UserBreak);
            photoStore.showMessage(message);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    Log.e("bau-mobil", "Fotoupload onCancelled:" + ex.getMessage());
                }
            }
        } catch (Exception ex) {
            Log.e("bau-mobil", "Fotoupload onCancelled:" + ex.getMessage());
        } finally {
            try {
                photoStore.hideNotification(1871245823);
                clearPhoneListener();
                super.onCancelled();
            } catch (Exception ex) {
                Log.e("bau-mobil", "Fotoupload onCancelled (finally):" + ex.getMessage());
            }
        }
    }

    /**
     * The receiver is released first, and the phone listener is always cleared. The notification
     * is hidden unless the final status is 404, so it stays visible after the store was cleared
     * for missing rights.
     */
    protected void onPostExecute(Integer result) {
        try {
            try {
                context.unregisterReceiver(connectivityReceiver);
            }
            catch(Exception ex)
            { Log.d("bau-mobil", "unregisterReceiver (FotoUpload ");
            }

            if (result != HttpURLConnection.HTTP_NOT_FOUND)
                photoStore.hideNotification(1871245823);

            clearPhoneListener();
            if (!isCancelled()) {
            }

        } catch (Exception ex) {
            Log.e("bau-mobil", "Fotouploadtask onPostExecute:" + ex.getMessage());
        }
        super.onPostExecute(result);
    }



    /***
     * publishes the upload progress in steps of 25 percent
     */
    ProgressStream.ProgressListener progressListener = new ProgressStream.ProgressListener() {
        @Override
        public void onProgress(int percentageComplete) {
            int interval = (percentageComplete % 25);
            if (interval == 0)
             // send  percentage complete to the UI
                            publishProgress(percentageComplete);
        }
    };


}
