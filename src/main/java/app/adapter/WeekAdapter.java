/*
 * Builds one TimesheetRecord for each of the seven days starting at weekStart, each carrying the
 * number of calendar rows returned for that day. Days with calendar rows go into both visibleItems
 * and the returned list. Days without them get an id-0 record only in the returned list. hasData
 * reports a day as filled when its record's duration is above zero.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import state.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeekAdapter extends WeekBaseAdapter {
    @Override
    public boolean hasData(int position) {
        // Reads the duration of the record at that position in weekItems.
        return (weekItems.get(position).getDuration() > 0);
    }

    public WeekAdapter(Context context, ResultCallback refresher) {
        super(context, refresher);
    }

    @Override
    public ArrayList<TimesheetRecord> loadWeekItems() {

        ArrayList<TimesheetRecord> timeTimeEntries = new ArrayList<TimesheetRecord>();
        try {
            // visibleItems is replaced on every load, so days from an earlier load do not remain.
            visibleItems = new ArrayList<TimesheetRecord>();
            Date Datum = weekStart.getTime();
            Calendar Startdatum = Calendar.getInstance();
            Startdatum.setTime(Datum);
            Startdatum.add(Calendar.WEEK_OF_YEAR, 1);
            // Startdatum is set back to the week start, so the first day of the loop is weekStart.
            Startdatum.setTime(Datum);
            for (int Tag = 0; Tag < 7; Tag++) {

                Cursor Kalender = AppState.getDatabase().queryCalendar(Startdatum.getTime());

                if ((Kalender != null) && (Kalender.getCount() > 0)) {
                    // Days with calendar rows get id 1 and the row count as the fifth argument;
                    // days without rows get id 0 and 0.
                    TimesheetRecord entry = new TimesheetRecord(1, Startdatum.getTime(), 0, 0, Kalender.getCount(), null);
                    visibleItems.add(entry);
                    timeTimeEntries.add(entry);
                    Kalender.close();
                } else
                    timeTimeEntries.add(new TimesheetRecord(0, Startdatum.getTime(), 0, 0, 0, null));
                // Moves to the next day; after seven passes the loop has covered weekStart through
                // weekStart plus six days.
                Startdatum.add(Calendar.DAY_OF_YEAR, 1);

            }
        } catch (Exception e) {
            // An exception stops the loop, and the days built so far are still returned.
            Log.e("bau-mobil", LOG_TAG + " getMainStunden:" + e.getMessage());
        }
        return timeTimeEntries;
    }

}
