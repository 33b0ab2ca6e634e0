/*
 * Supplies the day groups and their child lists for an expandable list of time entries; loading
 * and view handling are left to DayExpandableAdapter. Each day becomes a TimesheetRecord carrying
 * that day's employee count. Its children come from an HourRecording built for the group.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Adapter;
import android.widget.ExpandableListView;

import java.util.Date;

import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.Activity2;
import app.model2.HourRecording;
import app.model2.TimesheetRecord;
import state.AppState;

public class ExpandableDayAdapter extends DayExpandableAdapter
{
    private static final String TAG = ExpandableDayAdapter.class.getSimpleName();

    public ExpandableDayAdapter(Context ctx, Date startDate, int nrOfDays, ExpandableListView parentListView)
    {
        super(ctx, startDate, nrOfDays, parentListView);
    }

    @Override
    public Adapter createChildAdapter(int family, int head)
    {
        HourRecording hours = new HourRecording(family, false, true);

        ChildAdapterGroup mainAdapter = new ChildAdapterGroup(this.context);

        // A group with no employee ids in use gets an empty ChildAdapterGroup. Otherwise the app
        // setting decides between orders shown through HourAdapter and sites shown through
        // SiteAdapter.
        if (hours.getEmployeeIdsInUse().size() > 0)
        {
            if (AppState.getSettings().isAuftragbezogen()) {
                ValueList<Activity2> activities = hours.getOrders();
                HourAdapter orderAdapter = new HourAdapter(this.context, 0, activities);
                mainAdapter.addAdapter(ChildAdapterGroup.AdapterType.STUNDENAUFTRAEGE, orderAdapter);
            }
            else {
                // The site cursor is limited to the employee ids this HourRecording reports as in
                // use.
                Cursor c = this.getCursorForIds(hours.getEmployeeIdsInUse());
                SiteAdapter bauAdapter = new SiteAdapter(this.context, c, family);
                mainAdapter.addAdapter(ChildAdapterGroup.AdapterType.BAUSTELLEN, bauAdapter);
            }
        }

        return mainAdapter;
    }

    @Override
    public Cursor queryDays(Date rangeStart, Date rangeEnd)
    {
        try
        {
            // On any failure the error is logged and null is returned, so callers must handle a
            // missing cursor.
            return AppState.getDatabase().queryTimeEntries(rangeStart, rangeEnd, false, true);
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", TAG + e.getMessage(), e);
        }

        return null;
    }

    @Override
    public TimesheetRecord createGroup (
            int id, Date startDate, int duration, int resultCode,
            int col, TimeOfDay startTime, TimeOfDay endTime, int pauseType)
    {
        // The record's third value is the employee count for startDate, which costs one database
        // query for each group created.
        int employeeCount = AppState.getDatabase().countEmployees(startDate);
        return new TimesheetRecord(id, startDate, employeeCount, resultCode, col, startTime, endTime, pauseType);
    }
}
