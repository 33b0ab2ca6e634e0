/*
 * Loads the list of devices that are currently in transfer from the server and passes it to a
 * callback. The client is created on the UI thread in onPreExecute from the AppState settings.
 * doInBackground fetches the list with loadTransferDevices, and onPostExecute delivers it. The
 * Integer execute arguments are not read.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;

import java.util.ArrayList;

import app.model.LabelEntry;
import app.model.ResultCallback;
import app.sync.BauApiClient;
import state.AppState;

public class DeviceInTransferTask extends AsyncTask<Integer, Integer, ArrayList<LabelEntry>> {
    private BauApiClient client;
    private ResultCallback listener = null;
    private Context context;
    private String deviceId;
    private String serviceUrl;

    @Override
    protected void onPreExecute() {
        deviceId = AppUtils.getDeviceId(context);
        try {
            client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute GeraeteInTransferTask " + ex.getMessage());
        }
    }

    public DeviceInTransferTask(Context c,  ResultCallback listener) {
        context = c;
        this.listener= listener;
    }

    @Override
    protected ArrayList<LabelEntry> doInBackground(Integer... params) {
        // The list starts empty, so a load that throws reaches the listener as an empty list
        // rather than null. If the client call returns null itself, that null is passed on.
        ArrayList<LabelEntry> devicesInTransfer = new ArrayList<>();
        try {
            devicesInTransfer = client.loadTransferDevices();
        } catch (Exception ex){
            Log.e("bau-mobil", "doInBackground GeraeteInTransferTask " + ex.getMessage());

        }
        return devicesInTransfer;

    }

    @Override
    protected void onPostExecute(ArrayList<LabelEntry> result) {
        // Without a listener the loaded list is discarded.
        if (listener!= null){
            listener.onResult(result);
        }
        super.onPostExecute(result);
    }

}
