/*
 * Checks a server by asking it for its version string. The API client is built in the constructor
 * from an explicit host, port and security flag, with the device id "check", and does not use the
 * saved settings. A dim-screen wake lock is acquired in onPreExecute and released in onPostExecute
 * or onCancelled. There is no callback; getError and getParams expose the outcome and the inputs.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import app.sync.BauApiClient;

public class ServerVersionTask extends AsyncTask<String, Integer, String> {
    private BauApiClient client = null;
    private String version = null;
    private Exception error = null;
    private String[] params = null;

    private static final String logTag = ServerVersionTask.class.getSimpleName() + ",";
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    private Context context;

    public ServerVersionTask(Context context, String serverIP, String serverPort, boolean secureOn) {
        this.params = new String[]{serverIP, serverPort};
        this.context = context;
        // The port string is parsed here, so a non-numeric port throws NumberFormatException from
        // the constructor before the task runs; for example, "8080" becomes 8080.
        int serport = Integer.parseInt(serverPort);
        this.client = new BauApiClient(serverIP, serport, "check", this.context, secureOn);
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return this.client.getServerVersion(null);
        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "getServerversion() " + ex.getMessage());
            // Kept for getError; the method then returns null as the version.
            this.error = ex;
        }
        return null;
    }

    public Exception getError() {
        return error;
    }

    public String[] getParams() {
        return params;
    }

    @Override
    protected void onPostExecute(String result) {
        this.wakeLock.release();
        this.version = result;
        // The version is stored first, and then the base implementation receives either the error
        // message or the version.
        super.onPostExecute(this.error != null ? this.error.getMessage() : result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask does not call onPostExecute after a cancellation, so the lock also has to be
        // released on this path.
        this.wakeLock.release();
        Log.i("bau-mobil", logTag + "onCancelled()");
    }

    @Override
    protected void onPreExecute() {
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getName());
        this.wakeLock.acquire();
        super.onPreExecute();
    }
}
