/*
 * Asks the server, on a background thread, to create a report for one cost center over a date
 * range, then gives the caller an ActivitySavedConfiguration holding the new document's UUID and
 * download URL. onPreExecute builds the BauApiClient from the AppState settings on the UI thread.
 * doInBackground calls createBauTagebuch with the values stored by the constructor. onPostExecute
 * fills in the configuration object and delivers it. The UUID arguments passed to execute() are
 * never read.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import java.util.Date;
import java.util.UUID;

import app.model.ResultCallback;
import app.sync.BauApiClient;
import state.AppState;

public class CreateSignedReportTask extends AsyncTask<UUID, UUID, UUID> {
    private BauApiClient client;
    private ActivitySavedConfiguration savedConfiguration = null;
    private Context context;
    private Date fromDate;
    private Date toDate;
    private int reportType;
    private String deviceId;
    private UUID reportGuid;
    private String serviceUrl;
    private int costCenterId;
    private boolean withAttachments = false;
    private ResultCallback listener = null;

    @Override
    protected void onPreExecute() {

        deviceId = AppUtils.getDeviceId(context);
        reportGuid = null;
        // A fresh configuration is made for each run, with the cost center already set; this is
        // the same object later handed to the listener.
        savedConfiguration = new ActivitySavedConfiguration();
        savedConfiguration.currentBauvorhaben = costCenterId;
        try {
            client = new BauApiClient(
                    AppState.getSettings().getServer(), AppState.getSettings().getPortNumber()
                    , deviceId, context, AppState.getSettings().isUseWebServer());
            serviceUrl = client.getServiceUrl();
        } catch (Exception ex) {
            Log.e("bau-mobil", "onPreExecute CreateSignedReportTask " + ex.getMessage());
        }
    }

    @Override
    protected UUID doInBackground(UUID... params) {
        // Any exception leaves reportGuid at the null set in onPreExecute, so a failure reaches
        // the listener as a null uuid and a null text.
        try {
            reportGuid = client.createBauTagebuch(costCenterId, fromDate, toDate, reportType,withAttachments);
        } catch (Exception ex) {
            Log.e("bau-mobil", "doInBackground CreateSignedReportTask " + ex.getMessage());
        }
        return reportGuid;
    }

    @Override
    protected void onPostExecute(UUID result) {
        reportGuid = result;
        super.onPostExecute(result);
        if (listener != null) {
            ActivitySavedConfiguration act = savedConfiguration;
            act.uuid = result;
            act.text = reportGuid == null ? null : String.format("%s/Kostenstelle_Dokumente(guid'%s')/$value"
                    , serviceUrl, reportGuid.toString());
            listener.onResult(savedConfiguration);
        }
    }

    /**
     * withAttachtments is stored as withAttachments and passed unchanged to the server call. Every
     * value is read only when the task runs.
     */
    public CreateSignedReportTask(Context c, int costCenterId, Date fromDate, Date toDate, int reportType,boolean withAttachtments, ResultCallback listener) {
        context = c;
        this.costCenterId = costCenterId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.listener = listener;
        this.reportType = reportType;
        this.withAttachments = withAttachtments;
    }
}
