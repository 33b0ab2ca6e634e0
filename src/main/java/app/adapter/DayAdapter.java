/*
 * Binds timesheet day records to list rows and week cells, using the database's service count per
 * record both to decide which days are visible or marked as filled and to fill the row's second
 * text line. Rows show the formatted start date and a message built from the record's duration and
 * that count. Removing a day deletes its services and zeroes the stored count before the list is
 * refreshed. The item lists and row layout come from the base adapter.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model2.TimesheetRecord;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

    public class DayAdapter extends WeekBaseAdapter {
        public DayAdapter(Context context, ResultCallback result) {
            super(context, result);
        }

        public DayAdapter(Context context, ResultCallback result, Date startDate) {
            super(context, result, startDate,false);
        }

    @Override
        public boolean hasData(int position) {
            // The id check runs first, so records with no stored id (zero or negative) count as
            // empty without a database query.
            return weekItems.get( position).getId() >  0 &&
                    AppState.getDatabase().countServices( weekItems.get( position).getId()) > 0;
   }

        @Override
        public boolean isVisible(TimesheetRecord item) {
            return AppState.getDatabase().countServices( item.getId()) > 0;
        }

    @Override
        public void removeItem(int id) {

            // Only the first visible record with a matching id is handled. Its count is zeroed
            // only when the delete reports success, and the list is refreshed even when no record
            // matched.
            for( TimesheetRecord item : visibleItems) {
                if( item.getId() != id) continue;
                if( AppState.getDatabase().deleteServices( id)) {
                    item.setExtraMinutes( 0);
                }
                break;
            }

            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row=inflater.inflate(getLayoutId(), null);
            }

            TimesheetRecord item = (TimesheetRecord) getItem( position);

            // set header text
            TextView tv=(TextView)row.findViewById(R.id.Text1Header);
            SimpleDateFormat formatter = new SimpleDateFormat("E, dd.MM.yyyy",	Locale.getDefault());
            String dateStr =  formatter.format( item.getStartDate());
            tv.setText(dateStr);

            // set text line 1
            item.setExtraMinutes( AppState.getDatabase().countServices( item.getId()));
            // The second placeholder gets the service count just stored in the extra-minutes
            // field, so this line reflects the database on every bind.
            tv=(TextView)row.findViewById(R.id.Text2Header);
            tv.setText( MessageFormat.format(
                            this.getContext().getResources().getString( R.string.format_ZulagenCountErfassung),
                            item.getDuration(),
                            item.getExtraMinutes()
                    )
            );

            row.setTag( item);
            return row;
        }

        @Override
        public int getCellBackground( int index) {

            // Indices 0 to 5 get the left-style drawable and 6 or more the right-style one; for
            // example, index 6 with stored services gives weekday_cell_checked_r.
            if( hasData(index)) {
                if( index < 6) return R.drawable.weekday_cell_checked_l;
                else return R.drawable.weekday_cell_checked_r;
            } else {
                if( index < 6) return R.drawable.weekday_cell_l;
                else return R.drawable.weekday_cell_r;
            }
        }
    }
