package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import app.model.ResultCallback;
import app.model2.DateEntry;
import app.sync.BauApiClient;
import de.bravonor.baumobil.AppUtils;
import state.AppState;

/**
 * Loads the absences (GetAbwesenheitenAktiveMitarbeiter) of the employees between two dates,
 * of one employee or of all (personal number 0). execute(fromDate, toDate).
 * The callback gets the list, or null when the server could not be reached.
 */
public class AbsenceLoadTask extends AsyncTask<Date, Integer, ArrayList<DateEntry>> {
    private ResultCallback callback = null;
    private Context context;
    private int personalNr;

    public AbsenceLoadTask(Context context, ResultCallback callback, int personalNr) {
        this.context = context;
        this.callback = callback;
        this.personalNr = personalNr;
    }

    @Override
    protected ArrayList<DateEntry> doInBackground(Date... dates) {
        String deviceId = AppUtils.getDeviceId(context);
        try {
            // A new client is built for each run from the current settings.
            BauApiClient client = new BauApiClient(AppState.getSettings().getServer(), AppState.getSettings().getPortNumber(), deviceId, context, AppState.getSettings().isUseWebServer());
            return client.getEmployeeAbsenceList(dates[0], dates[1], personalNr);
        } catch (Exception e) {
            Log.e("bau-mobil", "doInBackground AbsenceLoadTask " + e.getMessage());
        }
        // Any failure, including missing dates, reaches the callback as null.
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<DateEntry> result) {
        // Runs on the main thread. Without a callback the result is dropped.
        if (this.callback != null)
            this.callback.onResult(result);
    }
}
