/*
 * Builds one record for each of the seven days from weekStart, marking the days that have
 * subcontractor entries.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import state.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WeekListAdapter extends WeekBaseAdapter {

    public WeekListAdapter(Context context, ResultCallback notifyCallback) {
        super(context, notifyCallback);
    }

    @Override
    public ArrayList<TimesheetRecord> loadWeekItems() {

        ArrayList<TimesheetRecord> weekItems = new ArrayList<TimesheetRecord>();
        // Reset on each load, so only the days of the current week that have entries are visible.
        this.visibleItems = new ArrayList<TimesheetRecord>();

        Date mondayKW = weekStart.getTime();
        Calendar c = Calendar.getInstance();
        c.setTime(mondayKW);
        c.add(Calendar.WEEK_OF_YEAR, 1);
        c.setTime(mondayKW);

        Cursor cur;
        for(int i =0; i < 7; i++) { //associate to monday (week start), add days to get sunday
            cur = AppState.getDatabase().getNachunternehmerCursor(c.getTime());

            if(cur != null && cur.getCount()>0) {
                // Days with entries get id 1 and the entry count; other days get id 0 and a count
                // of 0, but every day stays in the returned list.
                TimesheetRecord ti = new TimesheetRecord(1, c.getTime(), 0,0, cur.getCount(), null);
                this.visibleItems.add(ti);
                weekItems.add(ti);
                cur.close();
            }
            else {
                weekItems.add(new TimesheetRecord(0, c.getTime(), 0,0,0, null));
                if(cur != null) {
                    cur.close();
                }
            }
            // Advances one day per pass, e.g. Monday through Sunday for a Monday start.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return weekItems;
    }
}
