/*
 * Loads photo documentation entries for a date range and an id list from the server in the
 * background and hands the list to a callback. onPreExecute builds the BauApiClient,
 * doInBackground queries through it, and onPostExecute calls the callback with the list, even when
 * an error has left it null.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.ResultCallback;

import app.model2.PhotoDocumentation;

import app.sync.BauApiClient;

import de.bravonor.baumobil.AppUtils;

import state.AppState;

public class PhotoDocumentCheckTask extends AsyncTask<Integer, Integer, List<PhotoDocumentation>> {

    private String cacheKey;
    private BauApiClient syncClient;

    private String deviceId;

    private Date fromDate = null;
    private Date toDate = null;

    private ResultCallback callback = null;

    private Context context;
    private ArrayList<Integer> ids;

    public PhotoDocumentCheckTask(Context context, Date fromDate, Date toDate, ResultCallback resultCallback, ArrayList<Integer>ids){
        this.context = context;
        this.callback = resultCallback;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.ids = ids;
    }

    @Override
    protected void onPreExecute(){
        deviceId= AppUtils.getDeviceId(context);
        try {
            syncClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());
            cacheKey = syncClient.getServiceUrl();
        } catch (Exception e){
            Log.e("bau-mobil","onPreExecute FotoDokumentationCheckChangesTask "+e.getMessage());
        }
    }

    @Override
    protected List<PhotoDocumentation> doInBackground(Integer... integers){
        try {
            // The first execute argument, if any, is passed on as a further filter; with no
            // arguments null takes its place, so execute(5) sends 5 and execute() sends null.
            if (integers != null && integers.length > 0)
                return syncClient.fetchFotodokumentationen(fromDate, toDate, integers[0], ids);
            else
                return syncClient.fetchFotodokumentationen(fromDate, toDate, null, ids);
        } catch (Exception e) {
            Log.e("bau-mobil","onPreExecute FotoDokumentationCheckChangesTask doInBackground"+e.getMessage());
        }
        // Reached only after a logged exception, so the callback then receives null.
        return null;
    }

    @Override
    protected void onPostExecute(List<PhotoDocumentation> pd){
        if (callback != null)
            callback.onResult(pd);
        super.onPostExecute(pd);
    }

}
