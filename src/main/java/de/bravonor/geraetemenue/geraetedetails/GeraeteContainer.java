/*
 * Shows and edits the list of items held in the container of AppState.currentDevice. On the first
 * onResume a GetDeviceContainerTask loads the list; its result arrives in onResult, and
 * showContainerItems sorts it and binds it to a DeviceAdapter. The same list object is also stored
 * in AppState.currentDevice.lines. New items come back from the device and vehicle picker
 * activities through onActivityResult, and deletions go through a confirmation dialog. Both kinds
 * of change record numbers in addedIds or removedIds and make the save button visible. That
 * visibility also serves as the unsaved-changes flag that exitScreen checks, and saving sends both
 * id lists as comma-joined strings through CostCenterContainerUpdateTask.
 */
package de.bravonor.geraetemenue.geraetedetails;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.task.CostCenterContainerUpdateTask;
import app.task.GetDeviceContainerTask;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.AppUtils.DialogButtons;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Fahrzeuge;
import de.bravonor.search.Editselected_Geraete;

import app.adapter.DeviceAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import state.AppState;

import app.model.ValueList;
import app.model.SelectionListener;
import app.model.ResultCallback;

import app.model2.CostCenter;
import app.model2.ProjectRef;

public class GeraeteContainer extends AppCompatActivity implements ResultCallback {
	/**
	 * Log tag prefix, e.g. "GeraeteContainer,".
	 */
	private static final String	logPrefix	= GeraeteContainer.class.getSimpleName() + ",";

	/**
	 * Set to the activity itself in onCreate; used as the context for tasks, dialogs and the
	 * adapter.
	 */
	private Context				context;

	/**
	 * VISIBLE exactly while there are unsaved adds or removes; exitScreen asks before leaving in
	 * that state, and a successful save click hides it again.
	 */
	private TextView				saveButton			= null;


	private DeviceAdapter adapter						= null;

	private ListView					listView			= null;

	/**
	 * The list bound to the adapter and changed in place by adds and removes, so
	 * notifyDataSetChanged is enough to refresh; it stays null until the first load result
	 * arrives.
	 */
	private ValueList<ProjectRef>	containerItems		= null;

	private TextView					addGeraetButton		= null;
	private TextView					addFahrzeugButton	= null;
	/**
	 * Numbers added since the last save; on save they are joined with commas, e.g. [12, 40]
	 * becomes "12,40".
	 */
	private ArrayList<Integer>			addedIds			= new ArrayList<Integer>();
	/**
	 * Numbers removed since the last save, joined the same way as addedIds when saving.
	 */
	private ArrayList<Integer>			removedIds			= new ArrayList<Integer>();

	/**
	 * Non-null from the first onResume onward, so later resumes do not reload the list.
	 */
	private GetDeviceContainerTask	loadTask			= null;
	/**
	 * From the intent extra "ID" (-1 if absent); used as the first argument when onActivityResult
	 * builds a new ProjectRef.
	 */
	private int						containerId			= 0;

	private TextView					titleView	= null;
	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// listeners
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	Comparator<ProjectRef> numberComparator = new Comparator<ProjectRef>() {

		// Ascending by number via subtraction, e.g. 3 against 7 gives -4, so 3 sorts first.
		public int compare(ProjectRef o1, ProjectRef o2) {
			return o1.number - o2.number;
		}
	};

	Comparator<ProjectRef> nameComparator = new Comparator<ProjectRef>() {

		public int compare(ProjectRef o1, ProjectRef o2) {
			// Ascending lexicographic order of the name strings.
			return o1.name.compareTo(o2.name);
		}
	};

	/**
	 * Writes a loaded container list to the database, but only when it is a non-empty ValueList
	 * whose first element is a ProjectRef; any other result is ignored.
	 */
	public ResultCallback updateListener = new ResultCallback() {

		public void onResult(Object result) {
			if(result == null || !(result instanceof ValueList))
				return;
			try{
				ValueList<ProjectRef> containers = (ValueList<ProjectRef>)result;
				if(containers.size() > 0 && containers.get(0) instanceof ProjectRef)
					AppState.getDatabase().saveKostenstelleContainers(containers);
			}catch(Exception ex){

				// A failed cast or database error is only logged, not rethrown.
				Log.e("bau-mobil", logPrefix + "UpdateContainerResult:" + ex.getMessage());
			}


		}

	};

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// UI clickListener
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	final View.OnClickListener clickListener = new View.OnClickListener() {

		// One dispatcher for the back, save and both add buttons; each click first triggers a
		// vibration.
		public void onClick(final View v) {
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				exitScreen();
				break;
			case R.id.MENU_CANCEL_BUTTON:
				exitScreen();
				break;
			case R.id.MENU_SAVE_BUTTON:
				// && binds tighter than ||, so saving happens when at least one of the two lists
				// is non-empty; otherwise the click does nothing.
				if(addedIds != null && addedIds.size() > 0 || removedIds != null && removedIds.size() > 0){

					String id1 = "";
					if(addedIds != null && addedIds.size() > 0){
						id1 = TextUtils.join(",", addedIds);
						// Each list is replaced right after joining, so edits made while the
						// update runs collect in a fresh batch.
						addedIds = new ArrayList<Integer>();
					}
					String id2 = "";
					if(removedIds != null && removedIds.size() > 0){
						id2 = TextUtils.join(",", removedIds);
						removedIds = new ArrayList<Integer>();
					}
					// This activity is the task's callback, and the current device id is the
					// execute argument.
					new CostCenterContainerUpdateTask(context, id1, id2, GeraeteContainer.this).execute(AppState.currentDevice.getId());
					// Hiding the button clears the unsaved-changes state that exitScreen checks.
					saveButton.setVisibility(View.INVISIBLE);

				}
				break;
			case R.id.MENU_ADDGERAET_BUTTON: {
				final Intent intent = new Intent(GeraeteContainer.this, Editselected_Geraete.class);
				intent.putIntegerArrayListExtra("SELECTEDGERAET", null);
				// Request code 7 marks the device picker and 8 the vehicle picker;
				// onActivityResult accepts only these two.
				startActivityForResult(intent, 7);
				break;

			}
			case R.id.MENU_ADDFAHRZEUG_BUTTON: {
				final Intent intent = new Intent(GeraeteContainer.this, Editselected_Fahrzeuge.class);
				intent.putIntegerArrayListExtra("SELECTEDFAHRZEUG", null);
				startActivityForResult(intent, 8);
				break;
			}
			}
		}
	};

	/**
	 * Asks for confirmation and, only on the positive button, removes the entry at the given
	 * adapter position, records its number for removal and shows the save button.
	 */
	private void confirmDeleteItem(final int position){

		final ProjectRef remove = adapter.getItem(position);
		final String  removeText = MessageFormat.format(getString(R.string.Dialog_deleteContainerItem), remove.toString());
		AppUtils.showIconDialog(context, removeText, DialogButtons.YESNO, R.drawable.waring, new DialogInterface.OnClickListener() {


			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(which != DialogInterface.BUTTON_POSITIVE)
					return;
				if(containerItems != null){
					final ProjectRef selected = (ProjectRef)adapter.getItem(position);
					// remove returns false when the entry is not in the list; in that case nothing
					// is recorded and the save button stays as it is.
					if(containerItems.remove(selected)){
						if(addedIds.contains(selected.number))
							addedIds.remove(selected.number);
						removedIds.add(selected.number);
						adapter.notifyDataSetChanged();
						saveButton.setVisibility(View.VISIBLE);

					}
				}

			}
		});

	}
	/**
	 * Sorts by number or by name according to the settings; name order also selects the layout
	 * that shows the name first. The list then becomes the shared containerItems and the data of a
	 * new adapter, and a delete listener is attached only when the settings allow writing
	 * containers.
	 */
	private void showContainerItems(ValueList<ProjectRef> result) {
		int layoutId = R.layout.container_item;
		if(AppState.getSettings().isSortByNumber())
			Collections.sort(result, numberComparator);
		else{
			Collections.sort(result, nameComparator);
			layoutId = R.layout.container_item_bezeichnungfirst;
		}

		this.containerItems = result;
		AppState.currentDevice.lines = result;
		this.adapter = new DeviceAdapter(this.context, result, layoutId);
		this.listView.setAdapter(this.adapter);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setCacheColorHint(0);

		if(AppState.getSettings().isCanWriteContainer())
			adapter.addListener(new SelectionListener() {

				public void onItemSelected(Integer id, boolean selected, Object tag) {
					// The id reported by the adapter is used as the list position to delete.
					confirmDeleteItem(id);

				}
			});


	}


	/**
	 * When the save button shows unsaved changes, the screen is left only after a positive answer;
	 * either way the activity finishes with result code 1, the launching intent and a slide-right
	 * animation.
	 */
	public void exitScreen() {
		if (this.saveButton.getVisibility() == View.VISIBLE) {
			AppUtils.showResourceDialog(this, R.string.exit_changedData_txt, DialogButtons.YESNO, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						GeraeteContainer.this.setResult(1, getIntent());

						GeraeteContainer.this.finish();
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

					}

				}
			});
		} else {
			this.setResult(1, getIntent());
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// result handling
	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onResult(Object result) {
		// This activity is the callback for both tasks it starts, so every task result arrives
		// here.
		try {
			if (result != null && result instanceof ValueList){
				ValueList<ProjectRef> containers = (ValueList<ProjectRef>)result; 
				// Only a non-empty list whose first element is a ProjectRef is shown; any other
				// ValueList, e.g. an empty one, is replaced by a new empty list so that an adapter
				// still exists.
				if(containers.size() > 0 && containers.get(0) instanceof ProjectRef)
					showContainerItems((ValueList<ProjectRef>) result);
				else{
					showContainerItems(new ValueList<ProjectRef>(this));	
				}
			}


			if (result != null && result instanceof TextView) {
				final TextView button = (TextView) result;
				final int id = button.getId();
			}
		} catch (Exception e) {

			// Failures are logged and the screen keeps its previous state.
			Log.e("bau-mobil", logPrefix + e.getMessage());
		}

	}
	/**
	 * Handles the picker results; itemID stays -1 unless the request was 7 or 8 with RESULT_OK,
	 * and with -1 nothing is added and no dialog appears.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {


			Integer itemID = -1;;


			if (((requestCode == 7) 
					|| (requestCode == 8)) && (resultCode == Activity.RESULT_OK)) {
				itemID = data.getIntExtra("ID", -1);				
			} 
			// The current device's cost center, reused for the "already exists" message below.
			CostCenter container = AppState.getDatabase().getCostCenter(AppState.currentDevice.getId(), "???");
			ValueList<ProjectRef> currentList= AppState.getDatabase().getContainers(container, 4);
			// An item is added only if its id is positive, is not the device itself and is not
			// already listed; e.g. picking the device's own id or one already present shows the
			// exists dialog instead.
			if(itemID > 0 && itemID != AppState.currentDevice.getId() && !this.containerItems.containsId(itemID)){
				ProjectRef tmp = AppState.getDatabase().getKostenstelleContainer(itemID);
				// When the database has no container entry for the id, one is built from the cost
				// center's name and kind under containerId.
				if(tmp == null){
					container = AppState.getDatabase().getCostCenter(itemID, "???");
					tmp = new ProjectRef(containerId, itemID, container.name, container.kind, -1, false, true);
				}

				this.containerItems.add(tmp);
				if(AppState.getSettings().isSortByNumber()){
					Collections.sort(currentList, numberComparator);
					// Re-sorting puts the new entry in its ordered position before the adapter
					// refreshes.
					Collections.sort(this.containerItems, numberComparator);
				}
				else{
					Collections.sort(currentList, nameComparator);
					Collections.sort(this.containerItems, nameComparator);
				}
				// Prevents duplicate ids in the save batch when the same item is picked again
				// after being removed.
				if(!addedIds.contains(itemID))
					addedIds.add(itemID);
				this.adapter.notifyDataSetChanged();
				saveButton.setVisibility(View.VISIBLE);


			}else if(itemID > 0){
				// The message is formatted with the current device's cost center, not with the
				// picked item.
				final String  existText = MessageFormat.format(getString(R.string.Dialog_existContainerItem), container.toString());
				AppUtils.showStyledDialog(this.context, existText, DialogButtons.OK, null);
			}
		} catch (final Exception ex) {
			Log.e("bau-mobil", logPrefix + "onActivityResult ex:\n\r" + ex.toString());
		}
	}
	public void onBackPressed() {
		exitScreen();
	}



	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	// ----------------------------------------------------------------------------------------------------------------------------------------------------
	// activity life cycle
	// ----------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		final Intent intent = getIntent();

		// -1 when the launching intent has no "ID" extra.
		this.containerId = intent.getIntExtra("ID", -1);

		setContentView(R.layout.geraetecontainer_tab);

		// setup action bar
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
		this.titleView = new TextView(actionBar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
		this.titleView.setText(R.string.main_GeraetContainer);
		// Converts 12dp to pixels with the action bar's display metrics.
		this.titleView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, actionBar.getThemedContext().getResources().getDisplayMetrics()));


		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		actionBar.setCustomView(this.titleView);

		actionBar.setDisplayShowCustomEnabled(true);
		// lists
		this.listView = (ListView) findViewById(R.id.containerListView);

		final TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backButton.setOnClickListener(clickListener);
		this.saveButton = (TextView) findViewById(R.id.MENU_SAVE_BUTTON);
		this.saveButton.setOnClickListener(clickListener);

		this.addGeraetButton = (TextView) findViewById(R.id.MENU_ADDGERAET_BUTTON);
		this.addFahrzeugButton = (TextView) findViewById(R.id.MENU_ADDFAHRZEUG_BUTTON);
	}

	public void onDestroy() {
		super.onDestroy();


	}

	@Override
	public void onPause() {
		super.onPause();
		// The add buttons are hidden on pause; onResume shows them again only when writing is
		// allowed.
		this.addGeraetButton.setVisibility(View.GONE);
		this.addFahrzeugButton.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(AppState.getSettings().isCanWriteContainer()){
			this.addGeraetButton.setVisibility(View.VISIBLE);
			this.addFahrzeugButton.setVisibility(View.VISIBLE);
			this.addGeraetButton.setOnClickListener(this.clickListener);
			this.addFahrzeugButton.setOnClickListener(this.clickListener);
		}
		// Loads the list only once per activity instance, using the cost center looked up for the
		// current device.
		if(this.loadTask == null){
			CostCenter container = AppState.getDatabase().getCostCenter(AppState.currentDevice.getId(), "???");

			this.loadTask = new GetDeviceContainerTask(context, this);
			this.loadTask.execute(container.getId());
		}
	}

}
