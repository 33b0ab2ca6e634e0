/*
 * Runs one server call off the UI thread that updates the container devices for a cost center and
 * container code, and hands the returned list of project references to a callback on the UI
 * thread. onPreExecute builds the API client from the global settings and this device's id.
 * doInBackground calls it with the first value passed to execute, and onPostExecute delivers the
 * result. A failure in either step is only logged, and the callback then receives null.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;
import app.model.ValueList;
import app.model2.ProjectRef;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

public class CostCenterContainerUpdateTask extends AsyncTask<Integer, Integer, ValueList<ProjectRef>> {

    /**
     * Assigned in onPreExecute and left null if the constructor throws; the call in doInBackground
     * then throws, which is caught there and gives a null result.
     */
    private BauApiClient client;
    private String serverAddress;
    private String deviceId;
    private ResultCallback callback = null;
    private Context context;
    private String costCenterId, containerCode;

    private static final String logTag = CostCenterContainerUpdateTask.class.getSimpleName() + ",";

    public CostCenterContainerUpdateTask(Context context, String costCenterId, String containerCode, ResultCallback callback) {
        this.context = context;
        this.costCenterId = costCenterId;
        this.containerCode = containerCode;
        this.callback = callback;
    }

    @Override
    protected ValueList<ProjectRef> doInBackground(Integer... params) {
        try {
            // params[0] is the first argument given to execute; calling execute with no arguments
            // throws here, and the catch below turns that into a null result.
            return this.client.updateContainerDevices(params[0], this.costCenterId, this.containerCode);
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "KostenstelleContainerUpdateTask() Task" + ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(ValueList<ProjectRef> result) {
        // The callback is optional, and the result it gets is null whenever the request failed.
        if (this.callback != null)
            this.callback.onResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.i("bau-mobil", logTag + "onCancelled()");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.deviceId = AppUtils.getDeviceId(context);
        try {
            this.client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), this.deviceId, context, AppState.getSettings().isUseWebServer());
            this.serverAddress = this.client.getServiceUrl();
        } catch (Exception e) {
            Log.e("bau-mobil", "onPreExecute Sync KostenstelleContainerUpdateTask " + e.getMessage());
        }
    }
}
