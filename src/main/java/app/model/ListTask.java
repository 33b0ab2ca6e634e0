package app.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import app.model2.TimeEntry;
import state.AppState;

/**
 * After a planned day was taken over as a recording: reads the last counter reading (hours or km) of each planned
 * counter device and starts its entry there, then tells the owner the updated entries.
 */
public class ListTask extends AsyncTask<Integer, Void, ArrayList<TimeEntry>> {

    private final Context context;
    private final ArrayList<TimeEntry> entries;
    private final ResultCallback owner;

    /**
     * @param context  the app context
     * @param entries  the planned entries of counter devices (capture modes 1 and 2)
     * @param owner    told the entries when the readings are in
     */
    public ListTask(Context context, ArrayList<TimeEntry> entries, ResultCallback owner) {
        this.context = context;
        this.entries = entries;
        this.owner = owner;
    }

    @Override
    protected ArrayList<TimeEntry> doInBackground(Integer... params) {
        // The entries are changed in place, and the same list is returned.
        for (TimeEntry entry : entries) {
            try {
                Double last = AppState.getDatabase().getLastZaehlerstand(entry.deviceId);
                // The last reading only raises the start, never lowers it; without a reading the
                // planned value stays.
                if (last != null && last > entry.minHours) {
                    entry.minHours = last;
                    // Pulls the end up to the start, keeping end at or above start.
                    if (entry.endHour < last) {
                        entry.endHour = last;
                    }
                }
            } catch (Exception e) {
                Log.e("bau-mobil", "ListTask:" + e.getMessage());
            }
        }
        return entries;
    }

    @Override
    protected void onPostExecute(ArrayList<TimeEntry> result) {
        if (owner != null) {
            owner.onResult(result);
        }
    }
}
