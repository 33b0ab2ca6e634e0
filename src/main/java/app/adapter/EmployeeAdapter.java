/*
 * Renders EmployeeEntry items as rows showing name, id and total hours, with the hours formatted
 * for the default locale with at least two fraction digits. New rows are inflated from the given
 * layout, and reused rows are refilled on every getView call.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.EmployeeEntry;

import java.text.NumberFormat;
import java.util.List;

public class EmployeeAdapter extends ArrayAdapter<EmployeeEntry> {


    private Context context = null;
    private int layoutId;

    public EmployeeAdapter(Context context, List<EmployeeEntry> items, int res) {
        super(context, 0, items);
        layoutId = res;
        this.context = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return 100;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        EmployeeEntry entry = getItem(position);
        // Built per row from the current default locale; e.g. 7.5 hours shows as "7,50" under a
        // German locale and "7.50" under US English.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);

        TextView nameView = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
        nameView.setText(entry.employeeName);

        TextView numberView = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Nummer);
        // The id is shown as plain decimal text without grouping.
        numberView.setText(String.valueOf(entry.employeeId));

        TextView durationView = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Stunden);
        durationView.setText(format.format(entry.totalHours));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so list views don't track rows by id across data changes.
        return false;
    }

}
