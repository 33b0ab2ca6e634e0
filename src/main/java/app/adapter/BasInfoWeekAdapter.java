/*
 * Lists the days of a week, each with its date and the number of BAS entries the database holds
 * for that day's record, and stores new BAS assignments. The count is kept in each record's
 * extra-minutes field, so hasData and getView refresh that field from the database before reading
 * it. saveValue writes to the database and then redraws the list.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BasInfoWeekAdapter extends WeekBaseAdapter {

    public BasInfoWeekAdapter(Context context, ResultCallback notifyCallback) {
        super(context, notifyCallback);
    }

    public BasInfoWeekAdapter(Context context, ResultCallback notifyCallback, Date firstMonday) {
        super(context, notifyCallback, firstMonday, false);
    }

    @Override
    public boolean hasData(int position) {
        // Only records with a positive id are looked up; for id 0 or below the count already
        // stored in the record is used. Any exception, such as a bad position, is logged and
        // reported as no data.
        try {
            if(weekItems.get(position).getId() > 0) {
                weekItems.get(position).setExtraMinutes(AppState.getDatabase().countBas(weekItems.get(position).getId()));
            }

            if(weekItems.get(position).getExtraMinutes()>0) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception ex) {
            Log.e("bau-mobil", LOG_TAG+"ItemHasValues:"+ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean isVisible(TimesheetRecord timeEntry) {
        // Queries the count afresh instead of using the cached field, so a record becomes visible
        // once it has at least one BAS entry.
        return (AppState.getDatabase().countBas(timeEntry.getId())>0 ? true : false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(getLayoutId(), null);
        }

        TimesheetRecord record = (TimesheetRecord) getItem(position);
        TextView tv;

        tv = (TextView) v.findViewById(R.id.Text1Header);
        SimpleDateFormat dfh = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
        tv.setText(dfh.format(record.getStartDate()));

        // Refreshes the cached count on every bind; the format string then gets the record's
        // duration as argument 0 and the count as argument 1.
        record.setExtraMinutes(AppState.getDatabase().countBas(record.getId()));
        tv = (TextView) v.findViewById(R.id.Text2Header);
        String fmt = getContext().getResources().getString(R.string.format_ZulagenCountErfassung);
        tv.setText(MessageFormat.format(fmt, record.getDuration(), record.getExtraMinutes()));
        v.setTag(record);

        return v;
    }

    public void saveValue(int timeEntryId, int basId) {
        try {
            AppState.getDatabase().saveBas(timeEntryId, basId);
        } catch(Exception ex) {
            Log.e("bau-mobil", LOG_TAG+" LeistungBASInfoWeekAdapter :"+ex.getMessage());
        }
        // Runs even when the save failed, so the list redraws either way.
        notifyDataSetChanged();
    }
}
