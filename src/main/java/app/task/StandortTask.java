package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import app.model.ResultCallback;
import app.model2.Summary;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

/**
 * Loads where the devices and vehicles are: execute(bauvorhabenId) for the ones on one construction site
 * (GetStandorteOnBauvorhaben), execute() for the ones on the device's construction sites (getKostenstellenStandorte).
 * The callback gets an ArrayList of Summary.
 */
public class StandortTask extends AsyncTask<Integer, Integer, ArrayList<Summary>> {
    private ResultCallback callback = null;
    private Context context;
    private String idList;

    public StandortTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read on the main thread before doInBackground starts. Used only when no site id is
        // given.
        ArrayList<Integer> ids = AppState.getDatabase().getIdList(true);
        // For example, ids 3 and 7 give "3,7,", and no ids give "".
        this.idList = TextUtils.join(",", ids);
        // a non-empty list is sent with a trailing separator
        if (ids.size() > 0) {
            this.idList = this.idList.concat(",");
        }
    }

    @Override
    protected ArrayList<Summary> doInBackground(Integer... params) {
        String deviceId = AppUtils.getDeviceId(context);
        try {
            BauApiClient client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            // Only a positive site id selects one site. No parameter, null or a value <= 0 falls
            // back to the id list.
            if (params != null && params.length > 0 && params[0] != null && params[0] > 0) {
                return client.getCostCenterLocations(params[0]);
            }
            return client.getCostCenterLocationsForProject(idList);
        } catch (Exception e) {
            Log.e("bau-mobil", "doInBackground StandortTask " + e.getMessage());
        }
        // A failure gives an empty list, which looks the same as no locations.
        return new ArrayList<Summary>();
    }

    @Override
    protected void onPostExecute(ArrayList<Summary> result) {
        // Not delivered once the task was canceled.
        if (this.callback != null && !isCancelled())
            this.callback.onResult(result);
    }
}
