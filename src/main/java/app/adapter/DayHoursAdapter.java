/*
 * Builds a day-by-day list of timesheet records for an expandable list. loadDays queries the rows
 * for a date range and, for each row, gathers sub-hour ids, summed hours and send state from the
 * database into a TimesheetRecord. getGroupView renders each record with its date, a send icon
 * when its level is above zero, and a label built from its duration and extra minutes. It then
 * tags the view with the record id. Clicks run the base class handling first and then the optional
 * external listener.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model2.TimesheetRecord;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayHoursAdapter extends BaseExpandableAdapter {

    private static final String TAG = DayHoursAdapter.class.getSimpleName() + ",";
    private View.OnClickListener externalClickListener = null;

    public DayHoursAdapter(Context context, Date date, int days, ExpandableListView expandableView, View.OnClickListener clickListener) {
        super(context, date, days, expandableView, 2, true);
        this.externalClickListener = clickListener;
    }

    @Override
    public ArrayList<TimesheetRecord> loadDays(Date startDate, int days) {
        ArrayList<TimesheetRecord> dayHours = new ArrayList<TimesheetRecord>();
        Calendar end = Calendar.getInstance();
        end.setTime(startDate);
        this.dayCount = days;
        end.add(Calendar.DATE, days);
        Cursor cursor = queryDays(startDate, end.getTime());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getPosition() >= cursor.getCount()) {
                    break;
                }

                // A failing row is logged and skipped, so the other days still load. Column 0 is
                // used as the record id, column 1 as the date text, and column 3 as an integer
                // field.
                try {
                    ArrayList<Integer> subHours = AppState.getDatabase().getSubHourIds(cursor.getInt(0), true);
                    TimesheetRecord t = new TimesheetRecord(cursor.getInt(0),
                                AppUtils.parseDate(cursor.getString(1)),
                                AppState.getDatabase().sumHours(cursor.getInt(0), subHours),
                                cursor.getInt(3),
                                subHours.size(),
                                AppState.getDatabase().getSendState(cursor.getInt(0)));
                    dayHours.add(t);
                } catch (Exception ex) {
                    Log.e("bau-mobil", TAG + " getMainStunden:" + ex.getLocalizedMessage());
                }
            }
            // The cursor is closed here after all rows are read, so callers get only the built
            // list.
            cursor.close();
        }

        return dayHours;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(layoutRes, null);
        }

        TimesheetRecord dayHourAdapterEntry = (TimesheetRecord) getGroup(groupPosition);

        // Weekday abbreviation followed by day.month.year, in the device's default locale.
        String bucDateFormatString = "E, dd.MM.yyyy";
        SimpleDateFormat df = new SimpleDateFormat(bucDateFormatString, Locale.getDefault());

        TextView textField = (TextView) convertView.findViewById(R.id.Text1Header);
        textField.setText(df.format(dayHourAdapterEntry.getStartDate()));
        // Positive level adds the mini_send icon at the right; otherwise all compound drawables
        // are cleared so recycled views lose a previous icon.
        if (dayHourAdapterEntry.getLevel() > 0) {
            textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);
        } else {
            textField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        textField = (TextView) convertView.findViewById(R.id.Text2Header);
        textField.setText(MessageFormat.format(context.getResources().getString(R.string.format_BASCountErfassung), dayHourAdapterEntry.getDuration(), dayHourAdapterEntry.getExtraMinutes()));

        // The tag carries the record id, which click handling can read from the view.
        convertView.setTag(dayHourAdapterEntry.getId());

        return convertView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (externalClickListener != null) {
            externalClickListener.onClick(v);
        }
    }
}
