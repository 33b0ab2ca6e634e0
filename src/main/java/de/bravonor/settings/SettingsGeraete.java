/*
 * Shows the device ids stored in the app settings as a list inside the SettingsMain tab host. The
 * user can change the set through the Editselected_Geraete picker and remove single entries after
 * a confirmation dialog. selectedIds drives everything: createAdapter turns it into a cursor and
 * list adapter, openEditor sends it to the picker, and onActivityResult stores the returned list
 * in settings before rebuilding. A row tap stores the row id in the static selectedId, which the
 * delete dialog and deleteSelected read. Back, OK and back-key saving are handed to the parent
 * SettingsMain.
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

import app.adapter.DeviceCursorAdapter2;
import app.data.SqliteBackupHelper;
import app.model.BaseActivity2;
import app.model.SelectionListener;
import app.model2.CostCenter;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Geraete;

import java.util.ArrayList;

import state.AppState;

public class SettingsGeraete extends BaseActivity2 {

    /**
     * Cursor behind the current adapter; createAdapter closes it before replacing it.
     */
    private Cursor cursor;
    private SqliteBackupHelper settingsData = null;
    private ListView listView = null;
    private DeviceCursorAdapter2 adapter = null;
    /**
     * Parent tab host, taken from getParent in onCreate; null when this activity is not embedded
     * as a tab.
     */
    SettingsMain settingsMain;

    /**
     * Ids used by the device query, the picker and the delete step; replaced whole by the picker's
     * result.
     */
    private ArrayList<Integer> selectedIds = null;

    private static final String logTag = SettingsGeraete.class.getSimpleName() + ",";
    /**
     * Row id of the last tapped row, -1 for none. Static, so it is shared by every instance and
     * outlives a recreated activity. The delete button and deleteSelected act only on values above
     * 0.
     */
    private static Integer selectedId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // All setup steps share one try, so a failure logs the message and leaves the later steps,
        // such as listeners and the adapter, undone.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.settings_geraete);
            settingsData = AppState.getDatabase().getDatabase();

            listView = (ListView) findViewById(R.id.Settings_SelectedGeraetelistView);
            listView.setItemsCanFocus(true);
            listView.setFocusable(true);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The cast holds only when this activity runs as a tab of SettingsMain; otherwise
            // getParent returns null.
            settingsMain = (SettingsMain) getParent();

            selectedIds = AppState.getSettings().getEmployeeIdList();

            TextView tv = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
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
            Log.e("bau-mobil", logTag+" Oncreate:"+e.getMessage());
            Log.d("bau-mobil", logTag+" Oncreate:"+e.getStackTrace());
        }
    }

    @Override
    public void onBackPressed(){
        // Exceptions are swallowed, so a failing exit leaves the user on this screen without any
        // message.
        try
        {
            SettingsMain main = settingsMain;
            if (main != null)        // Our parent is the SettingsMain class
                main.exitActivity();
        }catch (Exception e){}

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 1 is the delete confirmation. Before each showing, onPrepareDialog replaces its
        // message with the selected device's details.
        switch(id) {
            case 1:
                return new AlertDialog.Builder(this)
                        .setMessage(R.string.Delete_Geraet_txt)
                        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes the device held in selectedId; the No button only closes
                                // the dialog.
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
        if (id == 1){
            try{
                // A missing device or a failing lookup throws here, and the catch keeps the
                // message already set on the dialog.
                CostCenter geraet = AppState.getDatabase().getDevice(selectedId);
                String nummer = geraet.name;
                String bezeichnung = geraet.getDisplayName();
                // The resource text is used as a format string with one argument, "name,(display
                // name)". For example, name B12 and display name Digger give "B12,(Digger)".
                String message = String.format(getResources().getString(R.string.Delete_Geraet_txt),nummer+",("+bezeichnung+")");
                AlertDialog alertDialog = (AlertDialog)dialog;
                alertDialog.setMessage ( message );
            }catch (Exception e){}
        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // Request code 0 is the one openEditor uses; any other code, or a cancelled picker, is
        // only logged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try
            {
                selectedIds = data.getIntegerArrayListExtra("SELECTEDGERAET");

                // A result without the extra yields null; replacing it with an empty list keeps
                // later queries and removals working.
                if (selectedIds == null){
                    selectedIds = new ArrayList<Integer>();
                }
                // Stored before the rebuild, so the list shown and the saved selection match.
                AppState.getSettings().setEmployeeIds(selectedIds);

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
     * Closes the previous cursor and queries the devices for selectedIds. It then picks the row
     * layout by the sort setting and attaches the row listener. Any failure is only logged.
     */
    private void createAdapter(){
        try
        {
            if ((cursor != null) && (!cursor.isClosed() ))
                cursor.close();

            cursor = AppState.getDatabase().queryDevices(selectedIds);

            // Paired by index with columns: GeraeteBezeichnung fills geraet_list_Bezeichnung, and
            // _id fills geraet_list_Nummer.
            int[] texts = new int[]{R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
            String[] columns = new String[]{"GeraeteBezeichnung", "_id"};
            int resId;

            // Sorting by number uses geraete_item; otherwise the layout that puts the description
            // first is used.
            if (AppState.getSettings().isSortGeraetByNumber())
                resId = R.layout.geraete_item;
            else
                resId =R.layout.geraete_bezeichnungfirst_item;

            adapter = new DeviceCursorAdapter2(this, resId,cursor,columns,texts,null );
            adapter.addRowListener(itemCheckListener);

            listView.setAdapter(adapter);

        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " CreateGeraeteAdapter:"+e.toString());
        }
    }

    /**
     * Every button vibrates first. Back leaves through the parent's save check, OK returns to the
     * main screen, and edit opens the picker.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());

            switch ( id )
            {

                case R.id.MENU_BACK_BUTTON:
                    settingsMain.exitActivity();
                    break;

                case R.id.MENU_OK_BUTTON:
                    settingsMain.returnToMain();
                    break;

                case R.id.MENU_EDIT_BUTTON:
                    openEditor();
                    break;

                // Confirmation is asked only once a row has been tapped; otherwise a toast tells
                // the user nothing is selected.
                case R.id.MENU_DELETE_BUTTON:
                    if (selectedId > 0)
                        showDialog(1);
                    else
                        AppUtils.showToast(SettingsGeraete.this, R.string.NO_Geraet_selected);
                    break;

            }

        }
    };



    /**
     * Called by the adapter for a row: stores its id and marks it checked in the single-choice
     * list. When forceSelection is set, the delete confirmation opens at once.
     */
    SelectionListener itemCheckListener = new SelectionListener() {
        @Override
        public void onItemSelected(Integer index, boolean forceSelection, Object rowId) {
            // rowId must be an Integer, or the cast throws.
            selectedId = (Integer) rowId;
            listView.setItemChecked(index, true);
            if (forceSelection)
                showDialog(1);
        }
    };



    /**
     * Sends the current ids and the SETTINGS flag to the picker; the result comes back in
     * onActivityResult under request code 0.
     */
    private void openEditor()
    {
        Intent intent = new Intent( this.getApplicationContext(), Editselected_Geraete.class );
        intent.putIntegerArrayListExtra("SELECTEDGERAET", selectedIds);
        intent.putExtra("SETTINGS", true);
        startActivityForResult( intent, 0 );
    }

    /**
     * Removes the chosen device from the local list and from settings, clears the choice and
     * reloads the list. Does nothing while no row is chosen.
     */
    private void deleteSelected(){
        if (selectedId > 0 ){
            // selectedId is an Integer, so remove(Object) is chosen and the entry equal to the id
            // goes, not the entry at that index. For example, [7, 3] with selectedId 3 becomes
            // [7].
            selectedIds.remove(selectedId);
            AppState.getSettings().removeGroupId(selectedId);
            selectedId = -1;
            // Re-Create Adapter
            createAdapter();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key event of a back press saves through the parent; repeats from holding
        // the key are skipped, and default handling still follows.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            SettingsMain settingsMain = (SettingsMain) getParent();
            settingsMain.saveChanges();

        }

        // The menu key is consumed so no options menu opens; onCreateOptionsMenu also returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /**
     * The search key opens the device picker; returning false reports that no search UI was
     * started.
     */
    @Override
    public boolean onSearchRequested() {
        openEditor();
        return false;
    }
}
