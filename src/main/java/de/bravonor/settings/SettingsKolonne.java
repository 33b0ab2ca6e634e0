/*
 * Shows the employees selected in the settings inside the SettingsMain tab host, with the current
 * user's name above the list. The user can change the set through the Editselected_Mitarbeiter
 * picker and remove single employees after confirmation. selectedIds starts from the stored
 * employee ids and feeds the query in createAdapter, the picker in openEditor and deleteSelected.
 * The picker's result is stored back in settings, which are then flagged as changed. A row tap
 * stores the row id in the static selectedId for the delete dialog, while leaving and saving go
 * through the parent SettingsMain.
 */
package de.bravonor.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.EmployeeListAdapter2;
import app.data.SqliteBackupHelper;
import app.model.BaseActivity;
import app.model.SelectionListener;
import app.model2.Employee;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Mitarbeiter;

import java.util.ArrayList;

import state.AppState;

public class SettingsKolonne extends BaseActivity {

    /**
     * Cursor behind the current adapter; createAdapter closes it before replacing it.
     */
    private Cursor cursor;
    private SqliteBackupHelper settingsData = null;
    private ListView listView = null;
    private EmployeeListAdapter2 adapter = null;
    /**
     * Parent tab host from getParent; null when this activity is not embedded as a tab.
     */
    SettingsMain settingsMain;

    /**
     * Ids used by the employee query, the picker and deleteSelected; replaced whole by the
     * picker's result.
     */
    private ArrayList<Integer> selectedIds = null;

    private static final String logTag = SettingsKolonne.class.getSimpleName() + ",";
    /**
     * Row id of the last tapped row, -1 for none. Static, so it is shared by every instance;
     * deleteSelected acts only on values above 0.
     */
    private static Integer selectedId = -1;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // These two calls sit outside the try, so a failure in them is not caught here.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_kolonne);

        try
        {
            settingsData = AppState.getDatabase().getDatabase();

            listView = (ListView) findViewById(R.id.Settings_SelectedMitarbeiterlistView);
            listView.setItemsCanFocus(true);
            listView.setFocusable(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setCacheColorHint(0);  // set Cache color to none

            settingsMain = (SettingsMain) getParent();

            selectedIds = AppState.getSettings().getEmployeeIdsCopy();

            TextView tv = (TextView) findViewById(R.id.ErfasserName);
            // Shows the full name of the employee stored as the current user; the text stays
            // unchanged when no employee has that id.
            Employee user = AppState.getDatabase().getEmployee(AppState.getSettings().getEmployeeId());
            if (user != null)
                tv.setText(user.getFullName());

            tv = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
            tv.setOnClickListener(buttonListener);

            tv = (TextView) findViewById(R.id.MENU_EDIT_BUTTON);
            tv.setOnClickListener(buttonListener);

            tv = (TextView) findViewById(R.id.MENU_OK_BUTTON);
            tv.setOnClickListener(buttonListener);

            // onResume runs right after onCreate and builds the list a second time.
            createAdapter();
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+" OnCreate:"+e.getMessage());

        }

    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // exitActivity finishes only when the parent's save check passes; otherwise its dialog
            // decides.
            settingsMain.exitActivity();
        }
        catch (Exception e)
        {
            // For example, a null settingsMain ends up here, and finish still closes this
            // activity.
            Log.e("bau-mobil", logTag+e.getMessage());
            // Defensive (Fallback)
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 1 is the delete confirmation. Before each showing, onPrepareDialog replaces its
        // message with the selected employee's details.
        switch(id) {
            case 1:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.Delete_Mitarbeiter_txt)
                        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteSelected();
                            }
                        })
                        .setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        })
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        try
        {
            if (id == 1){
                // A missing employee throws on the field access below. The exception is logged,
                // and super.onPrepareDialog is then skipped as well.
                Employee employee = AppState.getDatabase().getEmployee(selectedId);
                String vorname = employee.firstName;
                String name = employee.name;
                int nummer = employee.id;
                // The resource text is used as a format string with one argument. For example,
                // first name A, name B and id 42 give "A,B(42)".
                String message = String.format(getResources().getString(R.string.Delete_Mitarbeiter_txt),vorname+","+name+"("+nummer+")");
                AlertDialog alertDialog = (AlertDialog)dialog;
                alertDialog.setMessage ( message );
            }
            super.onPrepareDialog(id, dialog);
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", logTag+e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Request code 0 is the one openEditor uses; any other code, or a cancelled picker, is
        // only logged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try
            {
                selectedIds = data.getIntegerArrayListExtra("SELECTEDMITARBEITER");

                // When the result carries no list, it falls back to the logged-in employee alone
                // if that id is above 0, otherwise to an empty list.
                if (selectedIds == null){
                    selectedIds = new ArrayList<Integer>();
                    if (AppState.getSettings().getEmployeeId() > 0)
                        selectedIds.add(AppState.getSettings().getEmployeeId());
                }
                // Stores the list and flags the settings as changed before the list is rebuilt
                // from it.
                AppState.getSettings().setEmployeeIdsChecked(selectedIds);
                AppState.getSettings().setChanged(true);
                createAdapter();
            }catch (Exception e){
                Log.e("bau-mobil", logTag + "onActivityResult ex:\n\r" + e.toString());
            }
        }
        else
            Log.i("bau-mobil", logTag + "onActivityResult :");

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume()
    {
        // Rebuilt on every resume, so the list reflects the current selectedIds after returning
        // from the picker.
        createAdapter();
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Closes the previous cursor and loads the employees for selectedIds. It then picks the row
     * layout by the sort setting and attaches the check listener. Any failure is only logged.
     */
    private void createAdapter(){
        try
        {
            if ((cursor != null) && (!cursor.isClosed() ))
                cursor.close();

            cursor = AppState.getDatabase().getEmployeesByIds(selectedIds);


            // Paired by index with columns: MitarbeiterName fills mitarbeiter_list_Name, and _id
            // fills mitarbeiter_list_Nummer.
            int[] texts = new int[]{R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer};
            String[] columns = new String[]{"MitarbeiterName", "_id"};
            int resId;

            // Sorting by number uses mitarbeiter_item; otherwise the layout that puts the name
            // first is used.
            if (AppState.getSettings().isSortMitarbeiterByNumber())
                resId = R.layout.mitarbeiter_item;
            else
                resId =R.layout.mitarbeiter_namefirst_item;

            adapter = new EmployeeListAdapter2(getApplicationContext(), resId, cursor, columns, texts,null );
            adapter.addCheckListener(itemCheckListener);

            listView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("bau-mobil", logTag+" CreateMitarbeiterAdapter:" + e.getMessage());
        }
    }

    /**
     * Called by the adapter for a row: marks it checked in the single-choice list and stores its
     * id. When toDelete is set, the confirmation opens.
     */
    SelectionListener itemCheckListener = new SelectionListener() {
        @Override
        public void onItemSelected(
                Integer itemIndex, boolean toDelete, Object object) {
            listView.setItemChecked(itemIndex, true);
            // object must be an Integer, or the cast throws.
            selectedId = (Integer)object;
            if (toDelete){
                showDialog(1);
            }
        }
    };

    /**
     * Every button vibrates first, and each action has its own try, so a failure is logged instead
     * of ending the click. No delete button is handled here, so deletion is reached only through
     * the row listener.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener() {

        public void onClick(View v) {
            int id = v.getId();
            Exception ex;
            AppUtils.vibrate2(v.getContext());
            switch ( id )
            {
                case R.id.MENU_BACK_BUTTON:
                    try
                    {
                        settingsMain.exitActivity();
                    }
                    catch (Exception ex2)
                    {
                        ex = ex2;
                        Log.e("bau-mobil", logTag+ ex.getMessage());
                    }
                    break;

                case R.id.MENU_OK_BUTTON:
                    try
                    {
                        settingsMain.returnToMain();
                    }
                    catch (Exception ex2)
                    {
                        ex = ex2;
                        Log.e("bau-mobil", logTag+ ex.getMessage());
                    }
                    break;

                case R.id.MENU_EDIT_BUTTON:
                    try
                    {
                        openEditor();
                    }
                    catch (Exception ex2)
                    {
                        ex = ex2;
                        Log.e("bau-mobil", logTag+ ex.getMessage());
                    }
                    break;
            }
        }
    };

    /**
     * Sends the current ids and the SETTINGS flag to the picker; the result comes back in
     * onActivityResult under request code 0.
     */
    private void openEditor()
    {
        Intent intent = new Intent( this.getApplicationContext(), Editselected_Mitarbeiter.class );
        intent.putIntegerArrayListExtra("SELECTEDMITARBEITER", selectedIds);
        intent.putExtra("SETTINGS", true);
        startActivityForResult( intent, 0 );
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * Only the first key event of a back press saves through the parent. An exception, such as a
     * null settingsMain, is logged, and the key still reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

                settingsMain.saveChanges();

            }

            // The menu key is consumed so no options menu opens; onCreateOptionsMenu also returns
            // false.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }

        }catch (Exception e) {
            Log.e("bau-mobil", logTag+ e.toString());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The search key opens the employee picker; returning false reports that no search UI was
     * started.
     */
    @Override
    public boolean onSearchRequested() {
        openEditor();
        return false;
    }

    /**
     * Removes the chosen employee from the local list and from settings, clears the choice and
     * reloads the list. Does nothing while no row is chosen.
     */
    private void deleteSelected(){
        if (selectedId > 0 ){
            // selectedId is an Integer, so remove(Object) is chosen and the entry equal to the id
            // goes, not the entry at that index. For example, [5, 2] with selectedId 2 becomes
            // [5].
            selectedIds.remove(selectedId);
            AppState.getSettings().removeEmployeeId(selectedId);
            selectedId = -1;
            // Re-Create Adapter
            createAdapter();
        }
    }


}
