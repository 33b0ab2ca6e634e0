/*
 * Shows the vehicles chosen in settings as a single-choice list, lets the user delete one, and
 * opens the Editselected_Fahrzeuge picker to change the selection. The id list is copied from
 * AppState settings in onCreate, kept in selectedVehicles and written back to settings after each
 * edit or delete. refreshVehicleList rebuilds the cursor and adapter from that list on create, on
 * resume and after each change. A second select on a row, reported through the SelectionListener,
 * opens delete dialog 1, whose text onPrepareDialog fills from the vehicle's cost center.
 */
package de.bravonor.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Fahrzeuge;

import app.adapter.VehicleCursorAdapter;
import app.data.SqliteBackupHelper;
import app.model.BaseActivity2;
import app.model.SelectionListener;
import app.model2.CostCenter;

import state.AppState;

import java.util.ArrayList;

public class SettingsFahrzeuge extends BaseActivity2 {

    private static final String logTag = SettingsFahrzeuge.class.getSimpleName()+",";

	private SqliteBackupHelper vehicleData = null;
	private ListView vehicleListView = null;
	private VehicleCursorAdapter vehicleAdapter = null;
    /**
     * Static, so the last selected id is shared by all instances and survives recreation of this
     * activity; values of 0 or below mean nothing is selected.
     */
    private static Integer selectedVehicleId = -1;
    private ArrayList<Integer> selectedVehicles = null;
	SettingsMain mainMenu;
	private Cursor vehicleCursor;
	
    //Selection listener to get a callback from the list adapter
    SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void onItemSelected(Integer index, boolean zweiterSelect, Object Id) {
            selectedVehicleId = (Integer) Id;
            vehicleListView.setItemChecked(index, true);
            if(zweiterSelect)
                showDialog(1);
        }
    };

	/**
	 * Closes the previous cursor before querying a new one for the current id list, then binds a
	 * fresh adapter; any error is only logged.
	 */
	private void refreshVehicleList() {
		// refresh Vehicles on the List
		try {
		    if(vehicleCursor != null && vehicleCursor.isClosed()==false)
		        vehicleCursor.close();

			vehicleCursor = AppState.getDatabase().getFahrzeugeCursor(selectedVehicles);

			// Columns map in order: FahrzeugBezeichnung to the Bezeichnung view and the _id column
			// to the Nummer view.
			int[] to = new int[] { R.id.geraet_list_Bezeichnung,R.id.geraet_list_Nummer };
			String[] from = new String[]{"FahrzeugBezeichnung",BaseColumns._ID};

			// the item layout depends on the sort setting
			int layoutElement = AppState.getSettings().isSortGeraetByNumber() ? R.layout.fahrzeug_item : R.layout.fahrzeug_bezeichnungfirst_item;

			vehicleAdapter = new VehicleCursorAdapter(this, layoutElement, vehicleCursor, from , to, null);
			vehicleAdapter.addItemClickListener(selectionListener);
    		vehicleListView.setAdapter(vehicleAdapter);

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag +"CreateFahrzeugeAdapter:" + ex.getMessage());
		}

	}

    /**
     * selectedVehicleId is an Integer, so remove drops that id by value, not by index. The same id
     * is removed from settings, the selection is cleared and the list is rebuilt. Ids of 0 or
     * below do nothing.
     */
    private void deleteSelectedVehicle() {
        if (selectedVehicleId > 0) {
            selectedVehicles.remove(selectedVehicleId);
            AppState.getSettings().removeVehicleId(selectedVehicleId);
            selectedVehicleId = -1;
            refreshVehicleList();
        }
    }
	
	/**
	 * The current id list goes to the editor under SELECTEDFAHRZEUG with request code 0, which
	 * onActivityResult handles.
	 */
	private void openVehicleEditor() {
		Intent intent = new Intent(getApplicationContext(), Editselected_Fahrzeuge.class);
		intent.putIntegerArrayListExtra("SELECTEDFAHRZEUG", selectedVehicles);
		startActivityForResult(intent, 0);
	}

	/*
     * Receives the selection from the vehicle editor
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 0 with RESULT_OK is used. The returned list replaces the local one, a
        // missing list becomes an empty list before it is stored, and the list view is rebuilt.
        switch (requestCode)
        {
            case 0:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        selectedVehicles = data.getIntegerArrayListExtra("SELECTEDFAHRZEUG");
                        if(selectedVehicles == null)
                            selectedVehicles = new ArrayList<Integer>();

                        AppState.getSettings().setVehicleIds(selectedVehicles);

                        refreshVehicleList();
                    }catch(Exception ex){
                        Log.e("bau-mobil", logTag +"onActivityResult ex:\n\r" + ex.toString());
                    }
                }
                else
                    Log.i("bau-mobil", logTag +"onActivityResult :" );
                break;
            default:
                Log.i("bau-mobil", logTag +"onActivityResult :" );
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    * Back is passed on to the parent settings activity
    * */
    @Override
    public void onBackPressed() {
        try{if(mainMenu!=null) mainMenu.exitActivity();}catch(Exception ex){}
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.settings_fahrzeuge);

			vehicleData = AppState.getDatabase().getDatabase();

			vehicleListView = findViewById(R.id.Settings_SelectedFahrzeugelistView);
			vehicleListView.setItemsCanFocus(true);
			vehicleListView.setFocusable(true);
			vehicleListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

			//Menu
			this.mainMenu = (SettingsMain) getParent();
			//Load the selected vehicles from store
			selectedVehicles = AppState.getSettings().getVehicleIdsCopy();

			TextView btnTag = findViewById(R.id.MENU_BACK_BUTTON);
			btnTag.setOnClickListener(buttonListener);

			btnTag = findViewById(R.id.MENU_EDIT_BUTTON);
			btnTag.setOnClickListener(buttonListener);

			btnTag = findViewById(R.id.MENU_OK_BUTTON);
			btnTag.setOnClickListener(buttonListener);

			// Update the adapter to the vehicle list
			refreshVehicleList();

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag +" onCreate:" + ex.getMessage());
		}
	}

	/**
	 * Builds dialog 1 with the raw delete text; the vehicle-specific message is set in
	 * onPrepareDialog each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	    switch(id) {
	    // Delete a vehicle
	    case 1: 
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.Delete_Fahrzeug_txt)
	        .setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	deleteSelectedVehicle();
	            }
	        })
	        .setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            }
	        });
	        dialog = builder.create();
	        break;
	    default:
	    	dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}


    /**
     * Returning false means no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id==1){
			String nummer = "";
			String bezeichnung = "";
			String msg = "";
			CostCenter costCenter = AppState.getDatabase().getCostCenter(selectedVehicleId);
			nummer = costCenter.name;
			bezeichnung = costCenter.getDisplayName();
			msg = String.format(getResources().getString(R.string.Delete_Fahrzeug_txt),(nummer + "," + "(" + bezeichnung + ")"));
			AlertDialog alertDialog = (AlertDialog) dialog;  
			alertDialog.setMessage(msg);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Back leaves through exitActivity and OK through returnToMain. The delete case shows dialog 1
	 * only when an id above 0 is selected; otherwise it shows a toast.
	 */
	final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int id = v.getId();
            AppUtils.vibrate2(v.getContext());

            // Perform action on click
            switch (id) {
				case R.id.MENU_BACK_BUTTON:
					mainMenu.exitActivity();
					 break;
				case R.id.MENU_DELETE_BUTTON:
	            	 if (selectedVehicleId > 0) {
	                     showDialog(1);
	            	 }
	            	 else
	            		 AppUtils.showToast(SettingsFahrzeuge.this,R.string.NO_Geraet_selected);
					 break;
	            case R.id.MENU_OK_BUTTON:
	                mainMenu.returnToMain();
	            	break;
	             case R.id.MENU_EDIT_BUTTON:
	                 openVehicleEditor();
	                 break;
            }

        }
    };
    
    @Override
    protected void onResume() {
        // Rebuilds the list on every resume, including after onCreate and after returning from the
        // editor.
        refreshVehicleList();
        super.onResume();
    }
    /**
     *
     * @param keyCode The value in event.getKeyCode().
     * @param event Description of the key event.
     * @return If you handled the event, return true. If you want to allow the
     *         event to be handled by the next receiver, return false.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        //back button
        switch (keyCode) {
            // The first back event asks the parent to save its changes, and the event still goes
            // to the superclass. The menu key is consumed by returning true.
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {  //prevents back being called on a long press
                    ((SettingsMain) this.getParent()).saveChanges();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
				return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
    protected void onStart(){
        super.onStart();    
    }
    
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	/**
	 * The search key opens the vehicle editor instead of a search; returning false reports that no
	 * search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		openVehicleEditor();
		return false;

	}
}
