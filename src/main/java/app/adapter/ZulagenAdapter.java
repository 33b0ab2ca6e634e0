/*
 * Shows time entries between two dates, one row for each entry with its start date and a formatted
 * text of duration and Zulagen count. The record's extra-minutes field is reused to hold the count
 * returned by countZulagen. removeItem deletes the record in the database and takes it out of the
 * visible items only when the delete succeeds.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import state.AppState;
import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZulagenAdapter extends WeekBaseAdapter {

    public ZulagenAdapter(Context context, ResultCallback refresher) {
        super(context, refresher);
    }

    @Override
    public boolean hasData(int position) {
        // Only records with a positive id are counted again; others keep whatever extra-minutes
        // value they already had.
        if (weekItems.get(position).getId() > 0)
            weekItems.get(position).setExtraMinutes(AppState.getDatabase().countZulagen(weekItems.get(position).getId()));
        return (weekItems.get(position).getExtraMinutes() > 0);
    }

    @Override
    public void removeItem(int id) {
        // The loop stops right after the remove, so the iterator is never advanced over the
        // changed list.
        for (TimesheetRecord item : visibleItems)
            if (item.getId() == id) {
                if (AppState.getDatabase().deleteZulage(id))
                    visibleItems.remove(item);
                break;
            }
        // The list is refreshed even when no item had the id or the delete failed.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated from the base class's layout, which must contain the Text1Header
            // and Text2Header views.
            convertView = vi.inflate(getLayoutId(), null);
        }
        TimesheetRecord p = (TimesheetRecord) getItem(position);

        TextView text1 = (TextView) convertView.findViewById(R.id.Text1Header);

        String myFormat = "E, dd.MM.yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.getDefault());
        text1.setText(dateFormat.format(p.getStartDate()));
        // The count is fetched again on every bind, so it reflects the current database state.
        p.setExtraMinutes(AppState.getDatabase().countZulagen(p.getId()));
        TextView text2 = (TextView) convertView.findViewById(R.id.Text2Header);
        // The format string receives the duration as its first argument and the Zulagen count as
        // its second.
        text2.setText(MessageFormat.format(getContext().getResources().getString(R.string.format_ZulagenCountErfassung), p.getDuration(), p.getExtraMinutes()));
        // Tagging the row with its record gives click handlers the whole record.
        convertView.setTag(p);
        return convertView;
    }

    @Override
    protected Cursor queryMainData(Date monday, Date sunday) {
        try {
            return AppState.getDatabase().queryTimeEntries(monday, sunday, includeAll, false);
        } catch (Exception e) {
            Log.e("bau-mobil", LOG_TAG + ", getMainData:" + e.getMessage());
        }
        return null;

    }
}
