/*
 * Shows one calendar week of timesheet records in an expandable list, with a row of day cells
 * above it, and lets the user edit, view or delete the allowances (Zulagenerfassung) recorded for
 * one cost center. Week navigation only moves weekNavigator; the screen is redrawn when onResult
 * calls showWeek, which builds a new ZulagenDayAdapter each time. Picking an entry runs
 * onCreateContextMenu, which sets selectedGroup and bauId and then calls showDialog(99).
 * onCreateDialog loads AppState.recording for that record and builds the action menu, and
 * contextMenuListener carries out the chosen action. AppState.recording is shared state: the
 * delete path saves it and sets it to null so the next dialog reloads it.
 */
package de.bravonor.zulagenerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.MenuItemAdapter;
import app.adapter.ZulagenAdapter;
import app.adapter.ZulagenDayAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;

import state.AppState;

import app.model.BaseActivity;
import app.model.MenuItem2;
import app.model.ResultCallback;

import app.model2.CostCenter;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.TimesheetRecord;
import app.model2.Zulagenerfassung;

/**
 * Uebersicht fuer die Kalenderwoche
 */

public class ZulagenErfassungInfo extends BaseActivity implements ResultCallback, View.OnClickListener {

	/**
	 * Prefix for log messages; the trailing comma separates it from the text that follows.
	 */
	private static final String logTag = ZulagenErfassungInfo.class.getSimpleName() + ",";
	
	private Context context = null;
	private ExpandableListView expandableListView = null;
	private ZulagenDayAdapter adapter = null;
	private MenuItemAdapter menuAdapter = null;
	/**
	 * Record of the entry picked last, set in onCreateContextMenu; onCreateDialog, onPrepareDialog
	 * and both open methods dereference it without a null check.
	 */
	private TimesheetRecord selectedGroup = null;
	private AlertDialog contextDialog = null;
	private TextView monthLabel = null;
	/**
	 * Cost center of the picked entry. It is reset to 0 at the start of every onCreateContextMenu,
	 * so 0 means a group row was picked.
	 */
	private int bauId = 0;
	/**
	 * Keeps the current week, its label, day texts and cell backgrounds; it is created in onCreate
	 * before showWeek first reads it.
	 */
	public ZulagenAdapter weekNavigator = null;
	/**
	 * Reused for every dialog build and cleared before it is refilled.
	 */
	ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
	
	// yes-no dialog
		final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int witch) {
				
				ArrayList<Zulagenerfassung> toRemove = new ArrayList<Zulagenerfassung>();
				ArrayList<EmployeeEntry> toDelete = new ArrayList<EmployeeEntry>();
				
				switch (witch) {

				case Dialog.BUTTON_POSITIVE:
					// delete
					
					for (EmployeeEntry employee : AppState.recording.getEntries())
					{
						// Matches are collected first and removed after the loop, because removing
						// inside the for-each over absences would throw
						// ConcurrentModificationException; toDelete is handled the same way for
						// the entries list.
						toRemove.clear();
						for (Zulagenerfassung absence : employee.absences)
						{
							if (absence.projectId == bauId)
							{
								toRemove.add(absence);
							}
						}
						employee.absences.removeAll(toRemove);
						
						if (employee.absences.size() == 0 && employee.workItems.size() == 0)
						{
							toDelete.add(employee);
						}
					}
					
					if (toDelete.size() > 0)
					{
						AppState.recording.getEntries().removeAll(toDelete);
					}
					
					AppState.recording.saveWithLock();
					// Cleared after saving so the next onCreateDialog builds a fresh HourRecording
					// from storage.
					AppState.recording = null;
					
					// Reloads the day adapter's data so the deleted allowances disappear from the
					// list.
					adapter.refresh();
					adapter.notifyDataSetChanged();
					
					break;
			
				case Dialog.BUTTON_NEGATIVE:
					
					// do nothing
					break;
					
				default:
					break;
				}
			}};
	
	/*
	 * OnListener fuer das Optionsmenü
	 */
	final View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent myIntent = null;
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				ZulagenErfassungInfo.this.finish();
				ZulagenErfassungInfo.this.overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
				break;
			case R.id.MENU_NEW_BUTTON:
				myIntent = AppUtils.buildScreenIntent(context, 220, 0);
				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of
				// the target instead of stacking a new copy.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				ZulagenErfassungInfo.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.MENU_KW_MINUS_BUTTON:
			// The minus button and the left arrow both go back one week; the plus button and the
			// right arrow go forward.
			case R.id.ArrowLeft:
				showPreviousWeek();
				break;

			case R.id.MENU_KW_PLUS_BUTTON:
			case R.id.ArrowRight:
				showNextWeek();
				break;

			}
			
		}
	};
	
	/*
	 * Auswahl des Buttons im Contextmenu zum Editieren, Ansehen oder Loeschen
	 */
	final DialogInterface.OnClickListener contextMenuListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// selected menuItem
			MenuItem2 menuItem = (MenuItem2) menuAdapter.getItem(which);
		
			AppUtils.vibrate2(context);
			
			// always close
			dialog.dismiss();

			switch (menuItem.action) {
			case 1:
				// cancel
				ZulagenErfassungInfo.this.removeDialog(99);
				break;
			case 2:
				// edit record
				ZulagenErfassungInfo.this.removeDialog(99);
				openEditZulagen();
				break;
			case 3:
				// view record
				ZulagenErfassungInfo.this.removeDialog(99);
				openViewZulagen();
				break;
			case 5:
				// delete record
				ZulagenErfassungInfo.this.removeDialog(99);
				
				CostCenter cc = AppState.getDatabase().getCostCenter(bauId, "???");
				
				// The cost center name fills the placeholder of the confirmation text.
				String deleteEntry = MessageFormat.format(getResources().getString(R.string.Dialog_deleteZulagen_kostenstelle), cc.name);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ZulagenErfassungInfo.this);
				builder.setMessage(deleteEntry);
				builder.setTitle(R.string.item_delete_zulagen);
				builder.setIcon(2131230822);
				// Yes runs deleteConfirmListener; No has no listener, so it only closes the
				// dialog.
				builder.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
				builder.setNegativeButton(R.string.btn_NO, null);
				builder.create();
				builder.show();
				
				break;
			default:
				ZulagenErfassungInfo.this.removeDialog(99);
			}
			
		}
	};
	
	/**
	 * Asks the loaded recording for the employee ids with entries on bauId, passing the
	 * isZulagenOhneStunden setting. If there are any, it opens screen 201 for the selected record
	 * with ID_BAU; otherwise it opens screen 101 with id 0. Both intents carry the id list and
	 * bauId. AppState.recording must already be loaded; any exception is only logged, and then
	 * nothing is opened.
	 */
	private void openEditZulagen()
	{
		Intent myIntent;
		
		try {
			
			ArrayList<Integer> ids = AppState.recording.getEmployeeIdsForProject(bauId, AppState.getSettings().isZulagenOhneStunden());
			
			if (ids.size() > 0)
			{
				myIntent = AppUtils.buildScreenIntent(context, 201, selectedGroup.getId());
				myIntent.putExtra("ID_BAU", bauId);
			}
			else
			{
				myIntent = AppUtils.buildScreenIntent(context, 101, 0);
			}
			
			myIntent.putExtra("IDs", ids);
			
			// trage die Bau-Id ein
			myIntent.putExtra("ZULAGENERFASSUNG", bauId);
			
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(myIntent);
			ZulagenErfassungInfo.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			
		} catch (Exception e) {
			// unerwarteter Fehler
			Log.e("bau-mobil", logTag + " Editzulage:" + e.toString());
		}
	}
	
	private void openViewZulagen()
	{
		// starte die naechste aktivity
		Intent myIntent = AppUtils.buildScreenIntent(context, 225, selectedGroup.getId());
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("ID_BAU", bauId);
		
		startActivity(myIntent);
		ZulagenErfassungInfo.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		
	}
	
	private void showNextWeek() {
		// Only moves the navigator; the list and day cells are redrawn in onResult.
		weekNavigator.nextWeek();
		
	}

	private void showPreviousWeek() {
		weekNavigator.prevWeek();
		
	}
	
	private void showWeek()
	{
		try {
			
		
			TextView t = null;
			LinearLayout l = null;
			
			monthLabel.setText(weekNavigator.getWeekLabel());
			
	
			this.adapter = new ZulagenDayAdapter(context, weekNavigator.getWeekCalendar().getTime(), 7, expandableListView, this);
		
			TextView noentries = (TextView) this.findViewById(R.id.keineZulagenerfasst);
			
			if (this.adapter.getGroupCount() == 0)
			{
				noentries.setVisibility(View.VISIBLE);
			}
			else
			{
				noentries.setVisibility(View.GONE);
			}
			
			this.expandableListView.setAdapter(adapter);
		
			
			// Index i selects the header cell day0 to day6 and its layout LayoutDay0 to
			// LayoutDay6, in the same order as weekNavigator's day indexes.
			for (int i = 0; i < 7; ++i)
			{
				switch (i) {
				case 0:
					t = (TextView) this.findViewById(R.id.day0);
					l = (LinearLayout) this.findViewById(R.id.LayoutDay0);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					t.setText(weekNavigator.getDateText(i));
					break;
	
				case 1:
					t = (TextView) this.findViewById(R.id.day1);
					t.setText(weekNavigator.getDateText(i));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay1);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					break;
	
				case 2:
					t = (TextView) this.findViewById(R.id.day2);
					t.setText(weekNavigator.getDateText(i));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay2);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					break;
	
				case 3:
					t = (TextView) this.findViewById(R.id.day3);
					t.setText(weekNavigator.getDateText(3));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay3);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					
					break;
	
				case 4:
					t = (TextView) this.findViewById(R.id.day4);
					t.setText(weekNavigator.getDateText(i));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay4);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					break;
	
				case 5:
					t = (TextView) this.findViewById(R.id.day5);
					t.setText(weekNavigator.getDateText(i));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay5);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					break;
	
				case 6:
					t = (TextView) this.findViewById(R.id.day6);
					t.setText(weekNavigator.getDateText(i));
					l = (LinearLayout) this.findViewById(R.id.LayoutDay6);
					l.setBackgroundResource(weekNavigator.getCellBackground(i));
					break;
	
				}
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + " showWeek:" + ex.getMessage());
		}
	}

	/**
	 * The passed object is ignored; any callback redraws the whole week.
	 */
	@Override
	public void onResult(Object o) {
		showWeek();
		
	}
	
	@Override
	public void onClick(View v)
	{
		registerForContextMenu(v);
		v.setLongClickable(false);
		openContextMenu(v);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	
		// The application context is used for intents, adapters and resources. Dialog builders
		// receive the activity itself, because AlertDialog needs an activity context.
		context = getApplicationContext();
	
		this.setContentView(R.layout.zulagen_info);
	
		
		// MENU
		TextView tView = (TextView) this.findViewById(R.id.MENU_BACK_BUTTON);
		tView.setOnClickListener(menuClickListener);

		tView = (TextView) this.findViewById(R.id.MENU_KW_PLUS_BUTTON);
		tView.setOnClickListener(menuClickListener);
		
		tView = (TextView) this.findViewById(R.id.MENU_KW_MINUS_BUTTON);
		tView.setOnClickListener(menuClickListener);
		
		// das Neu - Button wird nur angezeigt, wenn das Intervall gleich dem
		// Standard ist.
		TableRow row = (TableRow) this.findViewById(R.id.MenuRow);
		tView = (TextView) this.findViewById(R.id.MENU_NEW_BUTTON);
		
		// The New button stays only when the isZulagenOhneStunden setting is on; otherwise it is
		// removed from the menu row.
		if (AppState.getSettings().isZulagenOhneStunden())
		{
			tView.setOnClickListener(menuClickListener);
		}
		else
		{
			row.removeView(tView);
		}
		
		expandableListView = (ExpandableListView) this.findViewById(R.id.ZulagenInfoExpandableListView);
		this.monthLabel = (TextView) this.findViewById(R.id.label_CalenderMonth);
		this.weekNavigator = new ZulagenAdapter(context, this);
	
		ImageView imageView = (ImageView) this.findViewById(R.id.ArrowLeft);
		imageView.setOnClickListener(menuClickListener);
	
		imageView = (ImageView) this.findViewById(R.id.ArrowRight);
		imageView.setOnClickListener(menuClickListener);
		
		// A long press on a list row leads into onCreateContextMenu.
		registerForContextMenu(expandableListView);
		
		showWeek();
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		bauId = 0;
		
		try {

			// der user hat bei einem element langeklickt (Long Click)
			// wir muessen zwischen Gruppen-Elementen und Child -Elemnten unterscheiden

			if (v instanceof ExpandableListView) {
				
				ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				long packedPosition = info.packedPosition;

				int groupPositionType = ExpandableListView.getPackedPositionType(packedPosition);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

				// The record is taken from the group position for both group and child rows.
				selectedGroup = (TimesheetRecord) this.adapter.getGroup(groupPosition);
				
				AppUtils.vibrate2(v.getContext());
				// tiefster Level
				if (groupPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				{
					
					Object o = this.adapter.getChild(groupPosition, childPosition);
					
					if (o != null)
					{
						if (o instanceof Cursor)
						{
							Cursor c = (Cursor)o;
							
							// feld 0 group = Kostenstelle
							bauId = c.getInt(0);
							
						}
					}
					// sonst nur kostenstelle
				}
				else
				{
					// wir sind in der Ebene der Kostenstellen
				}
				
			}
			else
				if (v instanceof LinearLayout)
				{
					if (v.getTag() != null)
					{
						int[] tags = (int[])v.getTag();
						
						bauId = tags[1];
						selectedGroup = AppState.getDatabase().findTimesheetRecord(tags[0]);
					}
				}
			
			// No dialog opens unless the cost center exists and a record was found.
			if (AppState.getDatabase().getCostCenter(bauId) == null || selectedGroup == null)
			{
				
			}
			else
			{
				showDialog(99);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "onCreateContextMenu:" + e.getMessage(),e);
		}
		
		super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog contextMenu = null;
		
		switch (id) {
		case 99:
			
			try {
				if (AppState.recording == null || AppState.recording.getPlanningId() != selectedGroup.getId()) {
					try {
						AppState.recording = null;
						AppState.recording = new HourRecording(selectedGroup.getId());
					} catch (Exception e) {
						Log.e("bau-mobil", logTag + " ZULAGENERFASSUNGCONTEXTMENU: " + e.getMessage());
						AppUtils.showToast(context, R.string.DialogErrorReport);
					}

				}

				if (AppState.recording.isProjectUsedForAbsences(bauId))
				{
					menuItems.clear();
					
					// Anzeige nur wenn in dem Eintrag noch keine Zeiten erfasst wurden
					if (AppState.getDatabase().countLockedRecords(selectedGroup.getId(), bauId) < 1)
					{
						menuItems.add(new MenuItem2(context.getResources(), R.string.item_zulagen_edit, R.drawable.menu_green_edit, 2));
					}
					
					if (AppState.recording.isProjectUsedForAbsences(bauId))
					{
						// Also wenn keine Zeiten erfasst wurden:
						
						if (AppState.getDatabase().countLockedRecords(selectedGroup.getId(), bauId) < 1)
						{
							menuItems.add(new MenuItem2(context.getResources(), R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
						}
						
						menuItems.add(new MenuItem2(context.getResources(), R.string.item_view_zulagen, R.drawable.menu_green_view, 3));
					}
					
					menuItems.add(new MenuItem2(context.getResources(), R.string.item_back_erfassung, R.drawable.menu_green_back, 1));

					this.menuAdapter = new MenuItemAdapter(context, menuItems);

					// ContextThemeWrapper gives the dialog the transparent app style.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.BaumobilTransparent));

					// menu_dialog_title
					builder.setTitle(selectedGroup.toString());
					builder.setAdapter(this.menuAdapter, this.contextMenuListener);
					builder.setInverseBackgroundForced(true);

					this.contextDialog = builder.create();
					// Cancelling with the back key or an outside touch also removes the cached
					// dialog, so the next selection rebuilds it.
					this.contextDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							ZulagenErfassungInfo.this.removeDialog(99);
							
						}
						
					});
					
					contextMenu = this.contextDialog;
				}
				else
				{
					
					if (bauId > 0)
					{
						openEditZulagen();
	
					}
					else
					{
						// Ansehen der ganzen Zulagen
						if (AppState.recording.hasAbsences())
						{
							openViewZulagen();
						}
					}
					
				}
			} catch (Exception e) {
				Log.e("bau-mobil", logTag + " onCreateDialog:" + e.toString());
			}
			
			// Falls back to the base implementation, which returns null, so showDialog shows
			// nothing.
			if (contextMenu == null)
			{
				contextMenu = super.onCreateDialog(id);
			}
			
			break;

		default:
			contextMenu = super.onCreateDialog(id);
		}
		return contextMenu;
	}
	@Override
	protected void onPause() {
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	
		// Runs each time the cached dialog is shown again, so the title follows the current
		// record.
		if (id == 99) {
			dialog.setTitle(selectedGroup.toString());
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
	}


	@Override
	protected void onResume() {
		
		// Erzwinge Aktualisierung des Adapters
		if (this.weekNavigator != null) {
			// Refreshes the week navigator's data when the screen returns, for example after
			// editing on another screen.
			this.weekNavigator.notifyDataSetChanged();
		}
		super.onResume();
	
	}
}
