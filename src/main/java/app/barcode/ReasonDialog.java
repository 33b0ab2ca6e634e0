/*
 * Lets the user pick a reason from a database-backed list and reports it for a WorkType. onCreate
 * binds the reason cursor's Bezeichnung column to each row through a SimpleCursorAdapter. A tap
 * reads that row from the cursor, builds a CodeEntry, passes it with the stored WorkType to the
 * ReasonSelectedListener, then closes the dialog.
 */
package app.barcode;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.bravonor.baumobil.R;

import app.model2.CodeEntry;
import app.model2.WorkType;

import state.AppState;

public class ReasonDialog extends AlertDialog {
    private String label;
    WorkType item = null;
    private ReasonSelectedListener callback;
    private Context context;
    ListView listView = null;
    /**
     * callback must not be null, because a row tap calls it without a check; item is handed back
     * unchanged with each choice.
     */
    public ReasonDialog(Context context, String label,
                 final ReasonSelectedListener callback, WorkType item) {
        super(context);

        this.label = label;
        this.callback = callback;
        this.context = context;
        this.item = item;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swgrunde_dialog);
        listView = (ListView)findViewById(R.id.swGrundlistView);
        // SimpleCursorAdapter requires the cursor to contain an _id column.
        Cursor cursor =  AppState.getDatabase().getReasonCursor();
        int[] xmlRowId = new int[] { R.id.swgrund_bezeichnung };
        String[] dataColumnId = new String[]{"Bezeichnung"};
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.swgrund_item, cursor, dataColumnId, xmlRowId);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos,
                                    long id) {
                // The adapter returns its cursor already moved to the tapped row, so the reads
                // below see that row.
                SQLiteCursor cursor = (SQLiteCursor) a.getItemAtPosition(pos);
                // Column 1 is read as the code number and column 0 as the text; these indices
                // follow the column order of the reason query.
                callback.onReasonSelected(item, new CodeEntry(cursor.getInt(1), cursor.getString(0)));
                dismiss();
            }
        });
        listView.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

    }
    /**
     * Reports the reason the user picked, together with the WorkType passed to the dialog.
     */
    public interface ReasonSelectedListener {
        public void onReasonSelected(WorkType item, CodeEntry code);

    }
}
