/*
 * Lists cursor rows as building entries with a staff count, each row clickable through an optional
 * listener. For each row, the building is loaded from the database by the _id column and shown
 * through its toString. The count comes from the anzahlMitarbeiter column. The clickable item
 * layout is tagged with a three-element key that the listener can read.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.model2.Building;
import state.AppState;
import de.bravonor.baumobil.R;

public class RegistrationInfoAdapter extends SimpleCursorAdapter {

    private Context context = null;
    private View.OnClickListener clickListener = null;
    private int layoutResId = R.layout.anmeldeinfo_item;

    public RegistrationInfoAdapter(Context context, Cursor cursor,View.OnClickListener listener)
    {
        super(context, R.layout.anmeldeinfo_item, cursor, new String[]{"_id"}, new int[]{R.id.bauvorhaben_list_Name});
        this.context = context;
       this.clickListener = listener;

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Building building = null;
        if(view==null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
        }
        // getItem returns the cursor moved to this position, so the reads below are for this row.
        Cursor cursor = (Cursor)getItem(position);
        view.setTag(cursor.getInt(0));
        TextView anmeldeNameView = (TextView)view.findViewById(R.id.bauvorhaben_list_Name);
        int bauvorhabenId =  cursor.getInt(cursor.getColumnIndex("_id"));
        // Ids of zero or below skip the lookup and leave building null.
        if(bauvorhabenId>0)
            building = AppState.getDatabase().getBuilding(bauvorhabenId);
        if(building!=null)
            anmeldeNameView.setText(building.toString());
        else
            anmeldeNameView.clearComposingText();

        TextView anmeldeAnzahl = (TextView)view.findViewById(R.id.anmeldung_list_Anzahl);
        anmeldeNameView.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
        anmeldeAnzahl.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("anzahlMitarbeiter"))));

        View itemLayout = view.findViewById(R.id.LayoutItem);
        if(itemLayout!=null) {
            // The key holds "-1", the building id as text and the text now in the name view; for
            // id 42 that is {"-1", "42", name}.
            String[] key = new String[]{"-1", String.valueOf(bauvorhabenId),anmeldeNameView.getText().toString()};
            itemLayout.setTag(key);
            if (clickListener != null)
                itemLayout.setOnClickListener(clickListener);
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return 99;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
