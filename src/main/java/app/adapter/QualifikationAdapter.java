/*
 * Spinner adapter for RecordDetails. The closed spinner shows the label in a fixed spinner item
 * layout. Dropdown rows use the layout given to the constructor and show both code and label. Both
 * paths reuse convertView when there is one. Any exception is logged and the view is returned as
 * far as it was filled.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.RecordDetails;
import de.bravonor.baumobil.R;

import java.util.ArrayList;

public class QualifikationAdapter extends ArrayAdapter<RecordDetails> {
    /**
     * The same list that the ArrayAdapter base holds, so items.get(position) matches the base
     * class's count.
     */
    private ArrayList<RecordDetails> items;
    private Context context;
    private int layoutId = 0;
    private static final String logTag = QualifikationAdapter.class.getSimpleName();

    public QualifikationAdapter(Context context, int layoutResourceId,
                                ArrayList<RecordDetails> lv) {
        super(context, layoutResourceId, lv);
        items = lv;
        this.context = context;
        layoutId = layoutResourceId;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // This view always uses bau_mobil_spinner_item; layoutId is used only by the
                // dropdown.
                convertView = vi.inflate(R.layout.bau_mobil_spinner_item, parent, false);
            }
            RecordDetails item = items.get(position);
            // A null item leaves the inflated or recycled view unchanged.
            if (item != null) {
                TextView textView = ((TextView) convertView.findViewById(R.id.text1));
                textView.setText(item.label);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "getCustomView ex:" + e.getMessage());
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Dropdown rows are inflated from the layout given to the constructor, which must
                // contain the qualifikation_nr and qualifikation_bezeichnung views.
                convertView = vi.inflate(layoutId, parent, false);
            }
            RecordDetails item = items.get(position);
            if (item != null) {
                TextView txtQualifikationNr = ((TextView) convertView.findViewById(R.id.qualifikation_nr));

                // String.valueOf is used because setText with a bare int would be treated as a
                // string resource id.
                txtQualifikationNr.setText(String.valueOf(item.code));
                TextView txtBezeichnung = ((TextView) convertView.findViewById(R.id.qualifikation_bezeichnung));
                txtBezeichnung.setText(item.label);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + "getDropDownView: " + e.getMessage());
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner view is built by getCustomView.
        return getCustomView(position, convertView, parent);
    }
}
