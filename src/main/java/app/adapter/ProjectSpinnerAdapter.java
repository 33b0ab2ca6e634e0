/*
 * Spinner adapter over a list of AuftraggeberEntry. The closed spinner shows only the entry name
 * in a fixed layout. The drop-down rows use the layout given to the constructor and show id and
 * name. Both views reuse convertView, and a null entry leaves that view's previous text in place.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.AuftraggeberEntry;

import java.util.ArrayList;

public class ProjectSpinnerAdapter extends ArrayAdapter<AuftraggeberEntry> {

    /**
     * Same list passed to the superclass, so positions here match the adapter's item positions.
     */
    private ArrayList<AuftraggeberEntry> projects;
    private Context context;
    private int dropDownLayout = 0;

    public ProjectSpinnerAdapter(Context context, int dropDownLayout, ArrayList<AuftraggeberEntry> usersVector) {
        super(context, dropDownLayout, usersVector);
        this.projects = usersVector;
        this.context = context;
        this.dropDownLayout = dropDownLayout;
    }

    /**
     * Fills the collapsed spinner view with the entry name only, inflating bau_mobil_spinner_item
     * when no view is recycled.
     */
    public View buildSpinnerView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection deprecation,ConstantConditions
            convertView = vi.inflate(R.layout.bau_mobil_spinner_item, parent, false);
        }

        AuftraggeberEntry user = projects.get(position);
        if (user != null) {
            TextView textField = (TextView) convertView.findViewById(R.id.text1);
            textField.setText(user.name);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection deprecation,ConstantConditions
            convertView = vi.inflate(this.dropDownLayout, parent, false);
        }

        AuftraggeberEntry project = projects.get(position);
        if (project != null) {
            TextView nr = (TextView) convertView.findViewById(R.id.bauvorhaben_list_Nummer);
            TextView text = (TextView) convertView.findViewById(R.id.bauvorhaben_list_Bezeichnung);
            // String.valueOf is needed because setText with an int would be taken as a string
            // resource id.
            nr.setText(String.valueOf(project.id));
            text.setText(project.name);
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The selected item is drawn with the name-only layout, not the drop-down layout.
        return buildSpinnerView(position, convertView, parent);
    }


}
