/*
 * Binds rows from a database cursor, showing the "Bezeichnung" and "ID_Kostenstelle_Bauvorhaben"
 * columns and, when the layout has a field for it, "Beschreibung". Each row keeps its position as
 * a tag and sends clicks and long clicks through onItemAction, which reads that row's "_id", loads
 * the CatalogEntry from the database and hands it to every listener held by the base class.
 * findPositionById walks the same cursor to map an id back to a row position. Both getView and
 * findPositionById move the shared cursor, so its position after either call is not kept.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model.SelectionListener;
import app.model2.CatalogEntry;
import state.AppState;

public class ProjectListAdapter extends BaseCursorAdapter {

    private Context context;
    /**
     * The same cursor given to super, kept so it can be moved directly.
     */
    private Cursor cursor;
    private int layoutId;

    public ProjectListAdapter(Context context,
                              int layout,
                              Cursor c,
                              String[] from,
                              int[] to) {

        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.layoutId = layout;
    }

    @Override
    public int findPositionById(int id) {

        // Ids of zero or less are not searched and give -1.
        if (id > 0) {
            if (cursor.moveToFirst()) {
                // The loop ends once moveToNext passes the last row and getPosition equals
                // getCount; e.g. with 3 rows, positions 0, 1 and 2 are checked and position 3
                // stops it.
                while (cursor.getPosition() < cursor.getCount()) {
                    int entryId = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (entryId == id) {
                        return cursor.getPosition();
                    }
                    cursor.moveToNext();
                }
            }
        }
        return -1;
    }

    @Override
    protected void onItemAction(Integer position, boolean isLongAction) {
        // The cast needs the adapter's cursor to be an SQLiteCursor; the entry is then loaded by
        // id so listeners get a full CatalogEntry.
        SQLiteCursor item = (SQLiteCursor) getItem(position);
        int entryId = item.getInt(item.getColumnIndex("_id"));
        CatalogEntry entry = AppState.getDatabase().getCatalogEntry(entryId);
        for (SelectionListener listener : super.listeners) {
            listener.onItemSelected(position, isLongAction, entry);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the cursor when the adapter is garbage-collected, if it is still open.
        if((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }
        super.finalize();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(this.layoutId, null);
            // Click handlers are attached only when a row is inflated; recycled rows keep them,
            // and the position tag set below tells them which row they stand for.
            row.setOnClickListener(this);
            row.setOnLongClickListener(this);
        }

        // The cursor has to be on this row before its columns are read.
        cursor.moveToPosition(position);
        row.setTag(position);

        TextView bauvorhabenListBezeichnung = (TextView)row.findViewById(R.id.bauvorhaben_list_Bezeichnung);
        bauvorhabenListBezeichnung.setText(cursor.getString(cursor.getColumnIndex("Bezeichnung")), TextView.BufferType.SPANNABLE);
        TextView bauvorhabenListNummer = (TextView)row.findViewById(R.id.bauvorhaben_list_Nummer);
        bauvorhabenListNummer.setText(cursor.getString(cursor.getColumnIndex("ID_Kostenstelle_Bauvorhaben")), TextView.BufferType.SPANNABLE);

        TextView tBeschreibung = (TextView)row.findViewById(R.id.bauvorhaben_lv_Beschreibung);
        if(tBeschreibung != null) tBeschreibung.setText(cursor.getString(cursor.getColumnIndex("Beschreibung")), TextView.BufferType.SPANNABLE);

        // textColor is held by the base class; null keeps the layout's colours.
        ColorStateList color = this.textColor;
        if(color != null) {
                bauvorhabenListBezeichnung.setTextColor(color);
                bauvorhabenListNummer.setTextColor(this.textColor);
                if(tBeschreibung != null) tBeschreibung.setTextColor(this.textColor);
        }

        return row;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer position stored in getView; untagged views are ignored.
        if(v.getTag() != null) {
            onItemAction((Integer) v.getTag(), false);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if(v.getTag() != null) {
            onItemAction((Integer) v.getTag(), true);
        }
        // Returns true, consuming the long press so no ordinary click follows.
        return true;
    }

    /**
     * Sets up the same state as the five-argument constructor.
     */
    public ProjectListAdapter(Context context,
                              int layout,
                              Cursor c,
                              String[] from,
                              int[] to,
                              String text,
                              int flags) {

        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        this.layoutId = layout;
    }

}
