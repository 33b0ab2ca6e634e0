/*
 * Feeds WeekBaseAdapter with the database's time entries between the two dates, using the
 * inherited includeAll flag; on failure it logs the error and returns null.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.model.ResultCallback;
import state.AppState;

import java.util.Date;

public class MainDataAdapter extends WeekBaseAdapter {
    public MainDataAdapter(Context context, ResultCallback refresher) {
        super(context, refresher);
    }

    @Override
    protected Cursor queryMainData(Date startDate, Date endDate) {
        try {
            return AppState.getDatabase().queryTimeEntries(startDate, endDate, includeAll, false);
        } catch (Exception e) {
            Log.e("bau-mobil", LOG_TAG + "getMainData:" + e.getMessage(), e);
        }
        return null;

    }
}
