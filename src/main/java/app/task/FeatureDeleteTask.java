/*
 * Deletes a server record identified by an Entity's id in the background and reports the resulting
 * code to a callback. onPreExecute builds the BauApiClient that doInBackground uses, and the
 * entity's hidden flag is passed through as the second argument of the delete call.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.model.ResultCallback;

import app.model2.Entity;

import app.sync.BauApiClient;

import de.bravonor.baumobil.AppUtils;

import state.AppState;

public class FeatureDeleteTask extends AsyncTask<Entity, Integer, Integer> {

    private ResultCallback callback;
    private Context context;
    private String cacheKey;

    private String deviceId;
    private BauApiClient syncClient;

    public FeatureDeleteTask(Context context, ResultCallback callback){
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute(){
        deviceId= AppUtils.getDeviceId(context);
        try {
            syncClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());
            cacheKey = syncClient.getServiceUrl();
        } catch (Exception e){
            Log.e("bau-mobil","onPreExecute MerkmalDeleteTask "+e.getMessage());
        }

    }

    @Override
    protected Integer doInBackground(Entity... geraete){
        int code = 0;
        try {
            Entity geraet = geraete[0];
            // An id of 0 skips the request and returns 0, and so does an exception, so these two
            // cases give the same code.
            if (geraet.id!=0) {
                if (geraet.hidden) {
                    code = syncClient.deleteFahrzeugGeraetQualifikation(geraet.id, true);
                } else {
                    code = syncClient.deleteFahrzeugGeraetQualifikation(geraet.id, false);
                }
            }

        } catch (Exception e) {
            Log.e("bau-mobil","MerkmalDeleteTaskt Ex::"+e.getMessage());
        }

        return code;
    }

    @Override
    protected void onPostExecute(Integer uploadId){
        // The boxed result is never null, because doInBackground returns an int; the callback
        // therefore runs whenever it is set.
        if (uploadId!=null) {
            if (callback!=null){
                callback.onResult(uploadId);
            }
        }
        super.onPostExecute(uploadId);
    }

}
