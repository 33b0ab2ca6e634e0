/*
 * Sends a support package to the update service. A backup file from the external cache directory
 * is uploaded with a binary POST, and the log text collected in onPreExecute is then attached with
 * a PUT to the record the server created. onPreExecute gathers the app version, logcat and extra
 * info into logText and prepares the LocalDatabase. doInBackground performs both requests and
 * returns the PUT's response code, or 0 when no file exists or a step fails. Progress and
 * completion are shown through a notification and a toast, and killOnFinish ends the process after
 * onPostExecute.
 */
package app.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import mail.MailSender;
import app.model.LocalDatabase;
import app.model.ProgressStream;

import app.model2.Employee;

import app.sync.BauApiClient;
import app.sync.HttpUtils;
import app.sync.JsonPayloadBuilder;

import org.json.JSONObject;
import org.json.JSONStringer;

import state.AppState;

public class ErrorLogUploadTask extends AsyncTask<String, Integer, Integer> {

    private HttpURLConnection connection;
    private Context context;
    private LocalDatabase database;
    private String url;
    private String deviceId;
    /**
     * When true, onPostExecute kills the app's own process after showing the toast.
     */
    private boolean killOnFinish = false;
    /**
     * Built once on the UI thread in onPreExecute and read in doInBackground for the second
     * request.
     */
    private String logText;
    private String extraInfo = null;

    /**
     *
     * @param context
     * @param killOnFinish  - When Execution of task has been finished the App will be terminataed
     * @param extraInfo - Extra Infos which will be transmitted
     */
    public ErrorLogUploadTask(Context context, boolean killOnFinish, String extraInfo) {
        this.context = context;
        database=new LocalDatabase(context);
        this.killOnFinish = killOnFinish;
        this.extraInfo = extraInfo;
    }

    ProgressStream.ProgressListener progressListener = new ProgressStream.ProgressListener() {
        @Override
        public void onProgress(int percent) {
            // Every percent value is forwarded without throttling, so onProgressUpdate runs for
            // each report.
            publishProgress(percent);
        }
    };



    /**
     * Falls back to "0.0" when the package cannot be found, so logText still starts with a version
     * string.
     */
    private String getAppVersion() {
        String appVersion = "0.0";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return appVersion;
    }

    @Override
    protected void onPreExecute(){
        deviceId = AppUtils.getDeviceId(context);
        new BauApiClient(AppState.getSettings().getServer(),AppState.getSettings().getPortNumber(),deviceId,context, AppState.getSettings().isUseWebServer());
        // The endpoint is the update service URL plus /Device_ErrorLog; the PUT later appends the
        // created id, giving /Device_ErrorLog(17) for id 17.
        url = AppState.getSettings().getUpdateServiceUrl() + "/Device_ErrorLog";
        MailSender m=new MailSender(context);
        logText="";
        // Without MailSender data, logText becomes "Nodata"; extra info is appended after a CRLF
        // in both cases.
        if (m.hasData()) {
            logText = "bau-mobil:" + getAppVersion() + "\r\n";
            logText += m.getLogCat();
        } else {
            Log.e("bau-mobil","onPreExecute: Nodata ");
            logText = "Nodata";
        }
        if (extraInfo!=null && !extraInfo.isEmpty()) {
            logText=logText + "\r\n" + extraInfo;
        }
        database.prepare();


    }



    /**
     * Returns the absolute path of bau-mobil.bak in the external cache directory, or null if the
     * file is missing or its canonical path cannot be resolved.
     */
    private String findBackupFile() {
        String backupFile = null;
        File homeFile = new File(context.getExternalCacheDir().getAbsolutePath());
        File backupFileName = null;
        try {
            backupFileName = new File(homeFile.getCanonicalPath() + "/bau-mobil.bak");
        } catch (IOException e) {
            return null;
        }
        if (backupFileName.exists())
            backupFile = backupFileName.getAbsolutePath();
        return backupFile;
    }


    @Override
    protected Integer doInBackground(String... p0) {
        database.initProgress(1);

        String backupFile = findBackupFile();
        // With no backup file nothing is sent and the result is 0, yet onPostExecute still shows
        // the completion toast.
        if (backupFile == null) return 0;
        File archiveFile = new File(backupFile);

        if (isCancelled() || (!archiveFile.exists())) return 0;
        int result = 0;
        try {
            connection = HttpUtils.openPost(url, deviceId);
            connection.setRequestProperty("Content-type", "binary/octet-stream");
            connection.setRequestProperty("Slug", archiveFile.getName());
            // The file stream is wrapped by Sentry's file instrumentation factory, and the wrapped
            // stream is what ProgressStream reads.
            InputStream is = SentryFileInputStream.Factory.create(new FileInputStream(archiveFile), archiveFile);
            Long streamLength = archiveFile.length();
            ProgressStream progressStream = new ProgressStream(is, streamLength);
            connection.setRequestProperty("Content-Length", String.valueOf(streamLength));
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setChunkedStreamingMode(0); // activate streaming mode
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            progressStream.setProgressListener(progressListener);
            progressStream.writeTo(out);
            out.close();

            connection.connect();
            // Only 201 proceeds to the second step, where the created record's integer ID is read
            // from d.ID in the JSON body.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                JSONObject responseObject = HttpUtils.readJsonObject(connection);
                int createdId = responseObject.getJSONObject("d").getInt("ID");
                try {
                    JSONStringer jsonStringer=null;
                    Employee employee= AppState.getDatabase().getEmployee(AppState.getSettings().getEmployeeId());
                    if (employee !=null){
                        // The last argument is the employee's toString, or a fixed German label
                        // when no employee matches the configured id; p0[0] is the first execute
                        // argument.
                        jsonStringer = JsonPayloadBuilder.buildErrorLogStringer(logText, url, createdId, p0[0], employee.toString());
                    } else {
                        jsonStringer = JsonPayloadBuilder.buildErrorLogStringer(logText, url, createdId, p0[0], "unbekanter Mitarbeiter");
                    }
                    String identifier=String.valueOf(createdId);
                    String idSuffix = "("+identifier+")";
                    // The connection field is reassigned to the PUT, so the finally block
                    // disconnects this second connection.
                    connection = HttpUtils.openPut(url+idSuffix,deviceId);
                    HttpUtils.postStringer(connection, jsonStringer);
                    result = connection.getResponseCode();
                    // Codes above 204, such as 400, are logged with the server's error text, but
                    // the code is still returned as the result.
                    if (result > HttpURLConnection.HTTP_NO_CONTENT) {
                        Log.e("bau-mobil", "Errorlog Upload doInBackground:" + HttpUtils.readErrorResponse(result, connection));
                    }
                } catch (Exception e) {
                    Log.e("bau-mobil", "Errorlog Upload doInBackground:" + e.getLocalizedMessage());
                }
            } else {
                Log.e("bau-mobil", "Errorlog Upload doInBackground:" + connection.getResponseMessage());

            }
        } catch (Exception e) {
            Log.e("bau-mobil", "Errorlog Upload, doInBackground:" + e.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        return result;
    }
    @Override
    protected void onPostExecute(Integer result) {
        database.hideNotification(1871245820);
        // The toast and the optional process kill run whatever the result value is.
        AppUtils.showToastWithGravity(context, R.string.notif_supportdetail_completed, R.drawable.toastbackground_positivemessage, 3);
        super.onPostExecute(result);
        if (killOnFinish) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        try {
            // A cancelled task hides the notification instead of updating it; database exceptions
            // here are only logged.
            if (!isCancelled())
                database.updateProgress(progress[0],1871245820);
            else
                database.hideNotification(1871245820);
        } catch (Exception e) {
            Log.e("bau-mobil","DatabaseUpload on Progress:"+e.getMessage());
        }
    }

    @Override
    protected void onCancelled() {
        database.hideNotification(1871245820);
        super.onCancelled();
    }
}
