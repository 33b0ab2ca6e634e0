/*
 * Reads a list of ids from the local database, joins them into a comma-separated string and asks
 * the server for an expired-qualification count for them, passing the count to a callback.
 * onPreExecute builds the string on the UI thread, and doInBackground reads it through the shared
 * idList field, so onPreExecute must run first.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class IdListSubmitTask extends AsyncTask<Integer,Void,Integer> {
    private ResultCallback callback = null;
    String idList;
    Context context;



    public IdListSubmitTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }



    @Override
    protected Integer doInBackground(Integer... params) {

       String deviceId = AppUtils.getDeviceId(context);

        // The client is built on the background thread and outside the try, so an exception from
        // the constructor is not caught here.
        BauApiClient client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());

        // Stays null when the request throws, and the callback then receives null.
        Integer result = null;
        try {
             result = client.getExpiredQualificationCount(idList);
        }
        catch (Exception e){

        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer s) {
        if (this.callback != null)
            this.callback.onResult(s);
    }



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The database is queried on the UI thread, before the background work starts.
        ArrayList<Integer> idList = AppState.getDatabase().getIdList(true);
        this.idList = TextUtils.join(",", idList);
        // a non-empty list is sent with a trailing separator
        if (idList.size() > 0){
            this.idList =this.idList.concat(",");
        }
    }
}
