package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import app.model.ResultCallback;
import app.model2.TripRecord;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

/**
 * Loads the deadlines (expired or due qualifications) of the devices on the device's construction sites
 * (GetGeraeteOnKostenstellenWithExpiredQualification), the list whose count IdListSubmitTask loads.
 * The callback gets an ArrayList of TripRecord (empty when there are none or the server could not be reached).
 */
public class LoadTermineTask extends AsyncTask<Void, Integer, ArrayList<TripRecord>> {
    private ResultCallback callback = null;
    private Context context;
    private String idList;

    public LoadTermineTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read on the main thread before doInBackground starts, so the background work uses this
        // snapshot.
        ArrayList<Integer> ids = AppState.getDatabase().getIdList(true);
        // For example, ids 3 and 7 give "3,7,", and no ids give "".
        this.idList = TextUtils.join(",", ids);
        // a non-empty list is sent with a trailing separator
        if (ids.size() > 0) {
            this.idList = this.idList.concat(",");
        }
    }

    @Override
    protected ArrayList<TripRecord> doInBackground(Void... params) {
        String deviceId = AppUtils.getDeviceId(context);
        try {
            BauApiClient client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            return client.getExpiredQualifications2(idList);
        } catch (Exception e) {
            Log.e("bau-mobil", "doInBackground LoadTermineTask " + e.getMessage());
        }
        // A failure gives an empty list, which the callback cannot tell apart from having no
        // deadlines.
        return new ArrayList<TripRecord>();
    }

    @Override
    protected void onPostExecute(ArrayList<TripRecord> result) {
        // Not delivered once the task was canceled.
        if (this.callback != null && !isCancelled())
            this.callback.onResult(result);
    }
}
