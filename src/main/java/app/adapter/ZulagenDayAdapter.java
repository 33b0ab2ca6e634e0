/*
 * Builds expandable day groups from time entries between the start date and start date plus
 * numberOfDays. An entry is kept only if at least one Zulage matching getFilter() belongs to it,
 * and its record holds the sum of those Zulagen. Each group view shows the Zulagen count text and
 * is tagged with the entry id. notifyDataSetChanged reloads the groups before the base class
 * redraws. Clicks go first to the base class and then to the optional external listener.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.model2.TimesheetRecord;
import state.AppState;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ZulagenDayAdapter extends BaseExpandableAdapter {

    private View.OnClickListener clickListener = null;

    public ZulagenDayAdapter(Context context, Date startDate, int numberOfDays, ExpandableListView listView, View.OnClickListener clickListener) {
        super(context, startDate, numberOfDays, listView, 1, false);
        this.clickListener = clickListener;
    }

    @Override
    public ArrayList<TimesheetRecord> loadDays(Date startDate, int numberOfDays) {
        ArrayList<TimesheetRecord> result = new ArrayList<TimesheetRecord>();
        Cursor cursor = null;
        try {
            Calendar Cal = Calendar.getInstance();
            Cal.setTime(startDate);
            // The day count is stored so that notifyDataSetChanged can reload the same range
            // through getDayCount.
            dayCount = numberOfDays;
            // Example: a start on Monday with 7 days gives an end date of the following Monday.
            Cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
            cursor = queryDays(startDate, Cal.getTime());
            // moveToNext returns false after the last row, which ends the loop.
            while (cursor.moveToNext() && (cursor.getPosition() < cursor.getCount()))
                try {
                    ArrayList<Integer> zulagenIds = new ArrayList<Integer>();
                    zulagenIds = AppState.getDatabase().getZulagenIds(cursor.getInt(0), getFilter());
                    if (zulagenIds.size() > 0)
                        result.add(new TimesheetRecord(cursor.getInt(0), AppUtils.parseDate(cursor.getString(1)), AppState.getDatabase().sumZulagen(cursor
                                .getInt(0), zulagenIds), cursor.getInt(3), cursor.getInt(7), cursor.getString(5)));
                } catch (Exception e) {
                    Log.e("bau-mobil", TAG + " getMainStunden:" + e.getLocalizedMessage());

                }
            // If queryDays returned null, the outer catch logs the error and an empty list is
            // returned.
            cursor.close();
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + "Zulagen getMainStunden:" + e.getMessage());
        }
        return result;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View result = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        if (result != null)
            try {
                TimesheetRecord item = (TimesheetRecord) getGroup(groupPosition);
                if (item != null) {
                    // The count is read from the database again each time the group is drawn.
                    item.setExtraMinutes(AppState.getDatabase().countZulagen(item.getId()));
                    TextView text2 = (TextView) result.findViewById(R.id.Text2Header);
                    text2.setText(MessageFormat.format(getContext().getResources().getString(R.string.format_ZulagenCountErfassung),
                            item.getDuration(), item.getExtraMinutes()));
                    // The row is tagged with the entry id as an Integer, replacing any tag the
                    // base class set.
                    result.setTag(item.getId());
                }
            } catch (Exception e) {
                Log.e("bau-mobil", TAG + e.getMessage());
            }
        return result;
    }

    @Override
    public Cursor queryDays(Date startDate, Date endDate) {
        try {
            // The third and fourth flags passed here are fixed at false and true for this adapter.
            return AppState.getDatabase().queryTimeEntries(startDate, endDate, false, true);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " getStundenErfassungMain :" + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // The groups are reloaded for the same start date and day count before the base class
        // notifies the list.
        groups = loadDays(getStartDate(), getDayCount());
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; the external listener then gets the same view.
        super.onClick(view);
        if (clickListener != null)
            clickListener.onClick(view);
    }

    public void refresh() {
    }

}
