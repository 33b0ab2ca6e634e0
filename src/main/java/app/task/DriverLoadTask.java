package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;
import app.model2.NamedItem;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

/**
 * Loads name, e-mail and mobile number of a device's driver (GetGeraeteFuehrer). execute(driverId).
 * The callback gets a NamedItem, or null when there is none or the server could not be reached.
 */
public class DriverLoadTask extends AsyncTask<Integer, Integer, NamedItem> {
    private ResultCallback callback = null;
    private Context context;

    public DriverLoadTask(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected NamedItem doInBackground(Integer... params) {
        // A missing, null or non-positive driver id returns null without contacting the server.
        if (params == null || params.length == 0 || params[0] == null || params[0] <= 0) return null;
        String deviceId = AppUtils.getDeviceId(context);
        try {
            BauApiClient client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            return client.getDeviceLeader(params[0]);
        } catch (Exception e) {
            Log.e("bau-mobil", "doInBackground DriverLoadTask " + e.getMessage());
        }
        // Exceptions are logged and reported as null, the same as having no driver.
        return null;
    }

    @Override
    protected void onPostExecute(NamedItem result) {
        // Runs on the main thread. Without a callback the result is dropped.
        if (this.callback != null)
            this.callback.onResult(result);
    }
}
