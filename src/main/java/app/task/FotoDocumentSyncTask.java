/*
 * Uploads pending photo documentation records in the background and logs how many were sent.
 * onPreExecute runs first on the UI thread: it builds the API client from the app settings and the
 * device id, then collects the record ids the database returns for status 0 and status 2 under
 * "Fotodokumentation". doInBackground loads each id, sends the qualifying records and counts the
 * successful sends. onPostExecute writes a database log entry when that count is above zero, then
 * always calls AppUtils.sendFotos.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ProgressStream;
import app.model2.PhotoDocumentation;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

import java.util.ArrayList;
import java.util.Date;

public class FotoDocumentSyncTask extends AsyncTask<Integer, Integer, Integer> {

    private BauApiClient service;
    private String baseUrl;
    private String endpoint;
    /**
     * Starts as an empty list, so doInBackground sends nothing if onPreExecute throws before the
     * first query assigns it.
     */
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    private Context context;

    public FotoDocumentSyncTask(Context context){
        this.context = context;
    }

    ProgressStream.ProgressListener progressListener = new ProgressStream.ProgressListener() {
        @Override
        public void onProgress(int progress) {
            // Only progress values divisible by 25 are published, so 25 and 50 pass while 24 and
            // 26 are dropped.
            if (progress % 25 == 0) {
                publishProgress(progress);
            }
        }
    };

    @Override
    protected Integer doInBackground(Integer... arg0) {
        int result = 0;
        if(pendingIds != null) {
            for (Integer row : pendingIds) {
                PhotoDocumentation doc = new PhotoDocumentation(row);
                // Records with revision 1, or with a pageIndex of zero or below, are neither sent
                // nor counted.
                if (doc.revision == 1 || doc.pageIndex <= 0) continue;
                try {
                    // Only sends that return true raise the count, and an exception from one
                    // record is logged without stopping the loop.
                    if(service.sendFotodokumentation(doc))
                        result++;
                } catch (Exception ex){
                    Log.e("bau-mobil", "Sync Fotodokumentation "+ex.getMessage());
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer count) {
        if(count > 0)
            AppState.getDatabase().writeLog(new Date(), "send FotoDocuments:" + String.valueOf(count), 800);
        // This call runs whether or not any record was sent.
        AppUtils.sendFotos(context);
        super.onPostExecute(count);
    }

    @Override
    protected void onPreExecute() {
        baseUrl = AppUtils.getDeviceId(context);
        try {
            service = new BauApiClient(AppState.getSettings().getServer(),
                    AppState.getSettings().getPortNumber(),
                    baseUrl, context,
                    AppState.getSettings().isUseWebServer());
            endpoint = service.getServiceUrl();

            pendingIds = AppState.getDatabase().getRecordIdsWithStatus(0, "Fotodokumentation");
            // Status 2 ids are appended after the status 0 ids, so status 0 records are sent
            // first.
            pendingIds.addAll(AppState.getDatabase().getRecordIdsWithStatus(2, "Fotodokumentation"));

        } catch (Exception ex){
            Log.e("bau-mobil", "onPreExecute Sync Fotodokumentation "+ex.getMessage());
        }
    }
}
