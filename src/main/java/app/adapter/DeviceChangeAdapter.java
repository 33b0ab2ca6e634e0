/*
 * Shows each Project as one row with two name-and-number pairs, taken from getCostCenter and
 * getUnit, plus a count of its positions. The row layout is chosen once in the constructor from
 * the screen width. Rows are inflated without a parent and rebound in full on reuse.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.Project;
import state.AppState;

import de.bravonor.baumobil.R;

import java.util.ArrayList;

public class DeviceChangeAdapter extends ArrayAdapter<Project> {

    private int layoutRes;
    private Context context;

    public DeviceChangeAdapter(Context context, ArrayList<Project> list) {
        super(context, 0, list);

        // Screens at least 800 wide get the fuller layout, narrower ones the name layout; both
        // must contain every id looked up in getView.
        if(AppState.screenWidth >= 800)
            this.layoutRes = R.layout.geraeteveraenderung_item;
        else
            this.layoutRes = R.layout.geraeteveraenderung_name_item;

        this.context = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutRes, null);
        }

        Project item = getItem(position);
        TextView zugangNameEdit = (TextView) view
                .findViewById(R.id.ZugangKostenstelleName);
        TextView zugangNummerEdit = (TextView) view
                .findViewById(R.id.ZugangKostenstelleNummer);
        zugangNameEdit.setCompoundDrawablePadding(3);

        // A pair is shown only when it exists and its display name is not empty; otherwise both
        // fields are cleared so a recycled row keeps no old text.
        if(item.getCostCenter() != null && !item.getCostCenter().getDisplayName().isEmpty()) {

            zugangNameEdit.setText(item.getCostCenter().name);
            zugangNummerEdit.setText(item.getCostCenter().getDisplayName());
        } else {
            zugangNameEdit.setText("");
            zugangNummerEdit.setText("");
        }

        TextView abgangNameEdit = (TextView) view
                .findViewById(R.id.AbgangKostenstelleName);

        TextView abgangNummerEdit = (TextView) view
                .findViewById(R.id.AbgangKostenstelleNummer);

        // Same rule for the unit pair.
        if(item.getUnit() != null && !item.getUnit().getDisplayName().isEmpty()) {

            abgangNameEdit.setText(item.getUnit().name);
            abgangNummerEdit.setText(item.getUnit().getDisplayName());
        } else {
            abgangNameEdit.setText("");
            abgangNummerEdit.setText("");
        }

        TextView gerateAnzahlEdit = (TextView) view
                .findViewById(R.id.txtGerateAnzahl);
        // The number of positions in the project, e.g. three positions show 3.
        gerateAnzahlEdit.setText(String.valueOf(item.getPositions().size()));
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Every row reports the same view type, 99.
     */
    @Override
    public int getItemViewType(int position) {
        return 99;
    }
}
