/*
 * Lets the user pick the employees of the registration held in AppState.currentRegistration,
 * keeping their ids in the selectedMitarbeiter list. onCreate fills that list from the
 * registration's existing employees, from the intent or from saved state, and opens a column
 * selection dialog when it is empty; onResult from that dialog and onActivityResult from the
 * employee editor replace it. onResume loads the listed employees from the database through a
 * cursor into the list view. Saving merges the ids into the registration's employee list, saves
 * the registration and moves to the next screen, while a confirmed delete removes one id and
 * reloads.
 */
package de.bravonor.anmeldung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.ListViewWithGesture;
import de.bravonor.search.Editselected_Mitarbeiter;

import app.adapter.EmployeeListAdapter2;
import app.adapter.MenuItemAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeActivity;

import app.model2.AnmeldungMitarbeiter;
import app.model2.Employee;

import dialog.ColumnSelectionDialog;

import state.AppState;

public class MitarbeiterAnmeldung extends SwipeActivity  implements ResultCallback
{	
	private static final String logTag = MitarbeiterAnmeldung.class.getSimpleName() + ",";
	private ListViewWithGesture mitarbeiterListView = null;
	private EmployeeListAdapter2 mitarbeiterAdapter = null;
	/**
	 * Id set by the row check listener; being static, it is shared by all instances of this
	 * activity and outlives a recreated one. Values of zero or below mean none is selected.
	 */
	private static Integer selectedMitarbeiterId = -1;
	/**
	 * Chosen employee ids in insertion order; loadEmployees queries exactly these and
	 * saveSelection writes them into the registration.
	 */
	private ArrayList<Integer> selectedMitarbeiter = null;
	/**
	 * Cursor behind the current list adapter, closed by releaseResources before a new one is
	 * queried.
	 */
	private Cursor cursor;
	private AlertDialog deleteDialog = null;
	private MenuItemAdapter menuAdapter = null;
    private Context context = null;
    ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.anmeldung_mitarbeiter);
            context = this.getApplicationContext();
        	mitarbeiterListView = (ListViewWithGesture)findViewById(R.id.Settings_SelectedMitarbeiterlistView);
        	mitarbeiterListView.setItemsCanFocus(true);
        	mitarbeiterListView.setFocusable(true);
        	// The activity itself receives the list's swipe events.
        	mitarbeiterListView.setSwipeListner(this);

            final TextView cancelButton = (TextView)findViewById(R.id.MENU_CANCEL_BUTTON);
            cancelButton.setOnClickListener(onButtonClickListener);
            final TextView nextButton = (TextView)findViewById(R.id.MENU_NEXT_BUTTON);
            nextButton.setOnClickListener(onButtonClickListener);
            final TextView backButton = (TextView)findViewById(R.id.MENU_BACK_BUTTON);
            backButton.setOnClickListener(onButtonClickListener);
            final TextView editButton = (TextView)findViewById(R.id.MENU_EDIT_BUTTON);
            editButton.setOnClickListener(onButtonClickListener);

            TextView infoText = (TextView)findViewById(R.id.KolonneZusatzInfo);

            // A fresh start takes the registration's employee ids, or else the SelectedMitarbeiter
            // extra when the ID extra is above zero; a recreated activity takes the list saved in
            // onSaveInstanceState.
            if (savedInstanceState == null)
        	{
        		selectedMitarbeiter = new ArrayList<Integer>();
				int anmeldungId = getIntent().getExtras().getInt("ID");
				if ((AppState.currentRegistration != null) && (AppState.currentRegistration.employees != null) && AppState.currentRegistration.employees.size() > 0 )
				{
					for (AnmeldungMitarbeiter mitarbeiter : AppState.currentRegistration.employees)
					{
						// contains compares Integer values, so an employee listed twice in the
						// registration is added once.
						if (!selectedMitarbeiter.contains(Integer.valueOf(mitarbeiter.mitarbeiterId)))
                        {
                            selectedMitarbeiter.add(Integer.valueOf(mitarbeiter.mitarbeiterId));
                        }
					}
				}
				else if ((anmeldungId > 0) && getIntent().hasExtra("SelectedMitarbeiter"))
                {
                    selectedMitarbeiter = getIntent().getExtras().getIntegerArrayList("SelectedMitarbeiter");
                }
			}
			else
			{
				selectedMitarbeiter = savedInstanceState.getIntegerArrayList("SelectedMitarbeiter");
			}

            // With no employees chosen yet, the column selection dialog is opened.
            if (selectedMitarbeiter.size() == 0)
            {
                showColumnSelectionDialog();
            }
        }
        catch (Exception ex)
        {
        	// Any setup failure is only logged, and the screen keeps whatever was set before it.
        	Log.e("bau-mobil", logTag + "onCreate:" + ex.getMessage());
        	Log.d("bau-mobil", logTag + "onCreate:" + ex.getStackTrace());
        }
    }
    
    
    private void removeSelectedEmployee()
    {
    	// Removes nothing unless the row listener or dialog left an id above zero in the shared
    	// static field.
    	if (selectedMitarbeiterId > 0)
    	{
    		// Since selectedMitarbeiterId is an Integer, ArrayList.remove(Object) is chosen,
    		// removing the first entry equal to that id rather than the entry at that index; list
    		// [5, 12] with id 12 becomes [5].
    		selectedMitarbeiter.remove(selectedMitarbeiterId);
            selectedMitarbeiterId = -1; 
            loadEmployees();
    	}
    	
    }

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        { 	
    		int repeatCount = event.getRepeatCount();		
        }
        // The menu key is consumed, so it does nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }    	
	
    
    private void loadEmployees()
    {
		// Closes the previous cursor before a new one is queried and bound.
		releaseResources();
    	try
    	{
            // Only the selected ids are queried; columns MitarbeiterName and _id fill each row's
            // name and number views.
            cursor = AppState.getDatabase().getEmployeesByIds(selectedMitarbeiter);
            String[] mFrom = new String[] { "MitarbeiterName", "_id" };
            int[] mTo = new int[] {R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer };
            // The row layout follows the sort-by-number setting: mitarbeiter_item when set,
            // otherwise mitarbeiter_namefirst_item.
            final int layoutId = AppState.getSettings().isSortMitarbeiterByNumber() ? R.layout.mitarbeiter_item :R.layout.mitarbeiter_namefirst_item;
            if (cursor != null)
            {
		        mitarbeiterAdapter = new EmployeeListAdapter2(getApplicationContext(),layoutId, cursor, mFrom	, mTo , null);
	    		mitarbeiterAdapter.addCheckListener(onSelectionChangeListener);
	    		// The activity also listens for row selection, next to the check listener.
	    		mitarbeiterAdapter.addSelectionListener(this);
	    		mitarbeiterListView.setAdapter(mitarbeiterAdapter);
            }
    	}
    	catch (Exception ex)
    	{
    		String err = "CreateMitarbeiterAdapter:" + ex.getMessage();
    		Log.e("bau-mobil", logTag + err,ex);
    	}
    }

    
    SelectionListener onSelectionChangeListener = new SelectionListener()
    {    	
		@Override
		public void onItemSelected(Integer id, boolean showDeleteButton, Object obj)
		{
			// The employee id arrives in obj, not in id; showDeleteButton opens the delete
			// confirmation right away.
			selectedMitarbeiterId = (Integer)obj;
			if (showDeleteButton)
			{
            	showDialog(1);						
			}
		}
    };
        
    
    private void openEmployeeEditor()
    {
    	Intent addEntryActivityIntent = new Intent(this.getApplicationContext(), Editselected_Mitarbeiter.class);
    	// The editor receives the current ids under SELECTEDMITARBEITER with request code 0 and
    	// its result is read under the same key in onActivityResult.
    	addEntryActivityIntent.putIntegerArrayListExtra("SELECTEDMITARBEITER", selectedMitarbeiter);
		startActivityForResult(addEntryActivityIntent,0);    	
    }

    
    private void showColumnSelectionDialog()
    {
    	// An earlier dialog with the same tag is removed so only one is open; DialogFragment.show
    	// commits this transaction together with that removal.
    	FragmentTransaction tansaction = getSupportFragmentManager().beginTransaction();
    	Fragment prev = getSupportFragmentManager().findFragmentByTag("kolonenauswahldialog");
    	if (prev != null) 
    	{
    		tansaction.remove(prev);
    	}
       	tansaction.addToBackStack(null);
       	// Reads selectionKey, costCenterId and selectionMode from the current registration, so
       	// that registration must be set here.
       	ColumnSelectionDialog dlg = ColumnSelectionDialog.newInstance(context,AppState.currentRegistration.selectionKey,AppState.currentRegistration.costCenterId,AppState.currentRegistration.selectionMode );
       	// the dialog is only shown when there is more than one choice
       	if (dlg.getColumnCount() > 1)
    	{
       		dlg.show(tansaction,"kolonenauswahldialog");
    	}
    }
    
    
    @Override
    public boolean onSearchRequested()
    {    	
    	openEmployeeEditor();
    	// The search key opens the employee editor, and false reports that no search was started.
    	return false;
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Returning false keeps the options menu from being shown.
        return false;
	}
	
    
	@Override
	public void onSelect(int buttonId)
	{
		// Button 1 goes back and button 2 saves like the next button; other ids are ignored.
		switch (buttonId)
		{
			case 1 :
				goBack();
				break;
			case 2 :
				saveSelection(false);
				break;
		}		
	}
	
	
    final View.OnClickListener onButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			AppUtils.vibrate2(view.getContext());
			switch (viewId)
			{
				case R.id.MENU_BACK_BUTTON:
					goBack();
					break;
				case R.id.MENU_CANCEL_BUTTON:
					confirmExit();
					break;
				case R.id.MENU_NEXT_BUTTON:
					saveSelection(false);
					break;
				case R.id.MENU_DELETE_BUTTON:
					// Asks for confirmation only when an employee is selected, otherwise shows a
					// toast.
					if (selectedMitarbeiterId > 0)
					{
						showDialog(1);							
					}
					else
					{
						AppUtils.showToastWithBackground(getAppContext(),R.string.NO_Mitarbeiter_selected,R.drawable.toastbackground_positivemessage);
					}
					break;
				case R.id.MENU_EDIT_BUTTON:
					openEmployeeEditor();
					break;
			}
			
		}
	};	
	
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the selection across recreation; onCreate reads it back under the same key.
		outState.putIntegerArrayList("SelectedMitarbeiter",selectedMitarbeiter);
	}



	
	private void goBack()
    {
    	try
    	{
    		// Leaves without changing or saving the registration.
    		finish();
    		overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
       	}
    	catch (Exception ex)
    	{
    		Log.e("bau-mobil", logTag + "ShowPrevErfassungScreen:" + ex.getMessage(), ex);
    	}		
    }

    
    @Override
    public void releaseResources()
    {
    	// Skips a null or already closed cursor.
    	if (cursor != null && !cursor.isClosed())
    	{
    		cursor.close();    		    		
    	}
    }

    
    public void finishWithResult(boolean saveResult)
    {
		// A successful save leads to screen 50; a failed one shows the not-saved toast and goes to
		// screen 880 with the registration's costCenterId as BAUID. Both paths run
		// AppUtils.sendEmployeeData and start the target with clear-top.
		Intent invokeintent = null;
		if (saveResult)
		{
			AppUtils.showToastWithGravity(getApplicationContext(), R.string.DataSaveSucces,R.drawable.toastbackground_positivemessage,2);
	    	invokeintent = AppUtils.buildScreenIntent(getAppContext(),50, 0);
		}
		else
		{
			AppUtils.showToastWithGravity(this.getApplicationContext(), R.string.NoDataSaved,R.drawable.toastbackground_positivemessage,2);
			invokeintent = AppUtils.buildScreenIntent(getAppContext(), 880, 0);			
			invokeintent.putExtra("BAUID",AppState.currentRegistration.costCenterId);
		}
		AppUtils.sendEmployeeData(getAppContext());
		invokeintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(invokeintent);
		overridePendingTransition(R.anim.grow_fade_in_center,R.anim.fade_out);

    }
    
    
    private void saveSelection(boolean goBack)
    {
    	// An empty selection saves nothing and stays on this screen.
    	if (selectedMitarbeiter.size() > 0)
    	{
    		ArrayList<Integer> vorhandeneIds = new ArrayList<Integer>();
    		// First pass drops registration employees that are no longer selected or whose id was
    		// already seen, keeping one existing entry per id.
    		Iterator<AnmeldungMitarbeiter> it = AppState.currentRegistration.employees.iterator();
    		while (it.hasNext())
    		{
    			Integer vorhandeneId = Integer.valueOf(it.next().mitarbeiterId);
    			if (!selectedMitarbeiter.contains(vorhandeneId) || vorhandeneIds.contains(vorhandeneId))
    			{
    				it.remove();
    			}
    			else
    			{
    				vorhandeneIds.add(vorhandeneId);
    			}
    		}
    		// Second pass adds an entry for each selected id not yet present; employees 4, 7, 7, 9
    		// with selection 7, 9, 12 become 7, 9, 12, as 4 and the second 7 go and 12 is added.
    		for (Integer mitarbeiterId : selectedMitarbeiter)
    		{    		
    			if (!vorhandeneIds.contains(mitarbeiterId))
    			{
    				AppState.currentRegistration.employees.add(new AnmeldungMitarbeiter(mitarbeiterId));
    				vorhandeneIds.add(mitarbeiterId);
    			}
    		}
    		// The boolean returned by save decides which screen follows.
    		finishWithResult(AppState.currentRegistration.save());
    	}    	
    }

    
    @Override
	protected Dialog onCreateDialog(int id)
	{    	
		switch(id)
		{
			case 1:    				
				// The plain message set here is replaced with one naming the employee in
				// onPrepareDialog before each show.
				return new AlertDialog.Builder(MitarbeiterAnmeldung.this).setMessage(R.string.Delete_Mitarbeiter_txt)
				.setPositiveButton(R.string.DialogYes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Confirmation removes the id held in selectedMitarbeiterId and reloads
						// the list.
						removeSelectedEmployee();
					}
				})
				.setNegativeButton(R.string.DialogNo, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{ }
				}).create();
    	}
    	return super.onCreateDialog(id);
	}
	
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (id == 1)
		{
			// The message is built from the database record for the selected id as
			// lastName,firstName(number), for example Name,First(12), passed through String.format
			// into Delete_Mitarbeiter_txt.
			Employee mitarbeiter = AppState.getDatabase().getEmployee(selectedMitarbeiterId);
	    	String lastName = mitarbeiter.name;
	    	String firstName = mitarbeiter.firstName;
	    	int mitarbeiterNummer = mitarbeiter.id;
	    	
			String message = String.format(getResources().getString(R.string.Delete_Mitarbeiter_txt), lastName + "," + firstName + "(" + mitarbeiterNummer + ")");
			((AlertDialog) dialog).setMessage(message);
		}
		super.onPrepareDialog(id, dialog);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		 // Only the editor's result, request code 0 with RESULT_OK, replaces the selection, and a
		 // missing list becomes empty; onResume runs afterwards and reloads the rows.
		 if (requestCode == 0 && resultCode == RESULT_OK) 
		 {
			   try
			   {
				   selectedMitarbeiter = intent.getIntegerArrayListExtra("SELECTEDMITARBEITER");
				   if (selectedMitarbeiter == null)
				   {
					   selectedMitarbeiter = new ArrayList<Integer>();					   
				   }				   
			   }
			   catch (Exception ex)
			   {				   
				   Log.e("bau-mobil", logTag + "onActivityResult ex:\n\r"  + ex.toString());
			   }
		 }
		 else
		 {
			 Log.i("bau-mobil", "onActivityResult :");
		 }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	
	@Override
	protected void onResume()
	{
		// Reloads on every resume, which picks up a list returned by the employee editor.
		loadEmployees();
		super.onResume();		
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves like the back button, without saving.
		goBack();
	}


	@Override
	public void onResult(Object o) 
	{
		try
		{
			// The dialog's result is a MenuItem2 whose data holds the chosen employee ids.
			MenuItem2 chosenColumns  = (MenuItem2)o;
			if (chosenColumns != null)
			{
		        ArrayList<Integer> selectedColumns = (ArrayList<Integer>) chosenColumns.data;
		        // Actions 3101, 3105 and 3106 replace the whole selection with those ids; any
		        // other action keeps it, but the list is reloaded and the dialog closed either
		        // way.
		        switch (chosenColumns.action)
		        {
		        	case 3101 : 
		        	case 3105:
		        	case 3106 :
		    	       	selectedMitarbeiter.clear();
		    	       	selectedMitarbeiter.addAll(selectedColumns);
		    	       	break;
		        }
		        
		        loadEmployees();
		    	FragmentTransaction tansaction = getSupportFragmentManager().beginTransaction();
		        ColumnSelectionDialog prev = (ColumnSelectionDialog)getSupportFragmentManager().findFragmentByTag("kolonenauswahldialog");
		        if (prev != null)
		    	{
		        	prev.dismiss();
		        	tansaction.remove(prev);
		    	}
			}
		}
		catch (Exception ex)
		{
			// A result of another type fails the cast and is only logged.
			Log.e("bau-mobil", logTag + ", Get Kolonne Choice:" + ex.getMessage());
		}
	}
}
