/*
 * Shows a list of ProjectRef entries as rows with a bracketed number and a name, optionally tinted
 * with one shared text colour and marked with an icon when the entry code is "FA". A long press on
 * a row calls every registered SelectionListener with the row position, a true long-action flag
 * and the entry's number. Row ids come from the entry number, and the adapter reports them as
 * stable.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model.SelectionListener;
import app.model2.ProjectRef;
import state.AppState;

import java.util.LinkedList;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter<ProjectRef> {

    /**
     * Kept to fetch the layout inflater when a new row has to be built.
     */
    private Context context = null;
    private boolean highlighted = false;
    /**
     * When set, applied to both text views of every bound row; null leaves the colours from the
     * layout.
     */
    private ColorStateList textColor = null;
    /**
     * Called in registration order; duplicates are not filtered, so a listener added twice is
     * called twice.
     */
    protected List<SelectionListener> listeners = new LinkedList<SelectionListener>();
    private int layoutId;

    /**
     * res is the row layout inflated for new rows; the 0 given to super is never used because
     * getView builds rows itself.
     */
    public DeviceAdapter(Context context, List<ProjectRef> items, Integer res) {
        super(context, 0, items);
        this.context = context;
        layoutId = res;
    }

    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Resolves the entry number before the loop, so listeners get the item's number as well as its
     * index; e.g. position 2 holding number 4711 leads to onItemSelected(2, isLongAction, 4711).
     */
    protected void notifyListeners(Integer position, boolean isLongAction) {
        int eId = getItem(position).number;

        for (SelectionListener listener : listeners) {
            listener.onItemSelected(position, isLongAction, eId);
        }
    }

    public void setTextColor(ColorStateList c) {
        this.textColor = c;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The entry number doubles as the row id, which is why hasStableIds can return true.
        return getItem(position).number;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        try {
            ProjectRef entry = getItem(position);

            TextView numberView = (TextView)convertView.findViewById(R.id.geraet_list_Nummer);
            numberView.setText("(" + String.valueOf(entry.number) + ")");

            TextView nameView = (TextView)convertView.findViewById(R.id.geraet_list_Bezeichnung);
            nameView.setText(entry.name);
            // Bei Fahrzeug immer Fahrzeug-Icon anzeigen
            if(entry.code.equals("FA")) {
                // Icon placement follows the sort setting: left of the number when not sorting by
                // number, otherwise left of the name.
                if(!AppState.getSettings().isSortGeraetByNumber()) numberView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fahrzeug_small, 0, 0, 0);
                else nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fahrzeug_small, 0, 0, 0);
            }

            // Keeps the bound entry on the row so code holding the view can get it back.
            convertView.setTag(entry);

            // A fresh listener is set on each bind and captures this call's position, so a
            // recycled row reports the position it now shows.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    notifyListeners(position, true);
                    return true;
                }
            });

            if(textColor != null) {
                nameView.setTextColor(textColor);
                numberView.setTextColor(textColor);
            }

        } catch (Exception e) {
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }




}
