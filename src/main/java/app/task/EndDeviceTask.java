/*
 * Fetches device information for a database and customer from the server while holding a
 * screen-dim wake lock, and optionally registers a Firebase id. onPreExecute acquires the lock,
 * doInBackground builds a BauApiClient from the four execute arguments, and onPostExecute or
 * onCancelled releases the lock. The constructor's values are only stored and returned by getArgs;
 * doInBackground reads the arguments passed to execute.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import app.model2.ContainerSummary;

import app.sync.BauApiClient;

import state.AppState;

public class EndDeviceTask extends AsyncTask<String, Integer, ContainerSummary> {

    private static final String logTag = EndDeviceTask.class.getSimpleName()+",";

    private String[] args = null;
    boolean running = true;
    private Context context;
    PowerManager powerManager=null;
    PowerManager.WakeLock wakeLock=null;

    public EndDeviceTask(Context context, String deviceid, String db, String customerid, String fb) {
        super();
        // Order is device id, database, customer id, Firebase id, matching p0[0] to p0[3] when a
        // caller passes getArgs() to execute.
        this.args = new String[]{deviceid,db,customerid,fb};
        this.context=context;
    }

    @Override
    protected ContainerSummary doInBackground(String... p0) {

        ContainerSummary result = null;

        try {
            BauApiClient bauApiClient = new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),p0[0],context, AppState.getSettings().isUseWebServer());
            result = bauApiClient.getDeviceInfo(p0[1],p0[2]);
            // A null fourth argument skips Firebase registration; an exception from getDeviceInfo
            // also skips it and leaves the result null.
            if ( p0[3]!=null)
                bauApiClient.setFirebaseId(p0[3]);
        } catch (Exception e) {
            Log.e("bau-mobil",logTag+"getEndGeraet() Task"+e.getMessage());
        }
        return result;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    protected void onPostExecute(ContainerSummary endDevice) {
        wakeLock.release();
        super.onPostExecute(endDevice);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        wakeLock.release();
        Log.i("bau-mobil", logTag + "onCancelled()");
    }

    @Override
    protected void onPreExecute() {
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        wakeLock.acquire();
        super.onPreExecute();
    }


}
