package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import app.model.ResultCallback;
import state.AppState;

/**
 * Week navigator of the material delivery notes (Materialerfassung): the days of the shown week that
 * have delivery notes are marked; deleting a note shows the week again.
 */
public class MaterialWeekAdapter extends WeekBaseAdapter {

    public MaterialWeekAdapter(Context context, ResultCallback refresher) {
        super(context, refresher);
    }

    /** The days with delivery notes between start and end (see BaumobilDao.queryDeliveryNoteDays). */
    @Override
    protected Cursor queryMainData(Date start, Date end) {
        // Any failure of the query is logged and turned into null, so the caller never gets an
        // exception from here.
        try {
            return AppState.getDatabase().queryDeliveryNoteDays(start, end);
        } catch (Exception e) {
            Log.e("bau-mobil", LOG_TAG + ", queryMainData:" + e.getMessage());
            return null;
        }
    }

    /** Deletes a delivery note that is not sent yet, then shows the week again. */
    @Override
    public void removeItem(final int id) {
        // A sent note is not deleted: the DAO returns false and this is only logged. The week is
        // redrawn in both cases.
        if (!AppState.getDatabase().deleteDeliveryNote(id)) {
            Log.i("bau-mobil", LOG_TAG + ", delivery note not deleted:" + id);
        }
        notifyDataSetChanged();
    }
}
