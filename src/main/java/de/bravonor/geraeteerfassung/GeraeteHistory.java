/*
 * Shows a week-by-week device history from getHistoryCursor, optionally filtered by a search item.
 * The first spinner sets searchMode from its position: modes 1 and 2 fill a second spinner from a
 * cursor, and any other mode hides it and clears the filter. Picking in the second spinner builds
 * a CostCenter with kind "B" or "G" and reloads. A long click stores currentSelected and shows
 * option dialog 3456, whose actions delete via deleteSelected or via confirmation dialog 1 and
 * deleteById. The week buttons move weekNavigator and reload.
 */
package de.bravonor.geraeteerfassung;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.DeviceCursorAdapter;
import app.adapter.MenuItemAdapter;
import app.adapter.WeekCalendar;
import app.model.MenuItem2;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.SwipeBaseActivity;
import app.model2.CostCenter;
import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;

public class GeraeteHistory extends SwipeBaseActivity implements ResultCallback, SelectionListener {

	/**
	 * Static, so the value survives across instances; deleteSelected and onCreateDialog use it to
	 * read the row at this position from whatever adapter is current.
	 */
	private static Integer currentSelected = -1;
	private static final String LOG_TAG = GeraeteHistory.class.getSimpleName() + ",";
	/**
	 * Owned by this activity and closed before a new one replaces it when the search type changes.
	 */
	private Cursor searchCursor;
	DeviceCursorAdapter adapter = null;
	private Context context = null;
	/**
	 * Holds the raw position from the search type spinner, so its meaning follows the order of the
	 * string array.
	 */
	protected int searchMode = -1;
	private Spinner searchItemSpinner = null;
	private SimpleCursorAdapter searchAdapter = null;
	private TextView monthLabel = null;
	private MenuItemAdapter optionAdapter = null;
	private ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
	/**
	 * Null means no filter is passed to getHistoryCursor.
	 */
	CostCenter searchItem = null;
	public WeekCalendar weekNavigator = null;

	/**
	 * The week buttons shift weekNavigator first and then reload, so the label and the list always
	 * show the same week.
	 */
	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			switch (id) {
				case R.id.MENU_BACK_BUTTON:
					GeraeteHistory.this.finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					break;
				case R.id.MENU_KW_PLUS_BUTTON:
					weekNavigator.nextWeek();
					reloadList();
					break;
				case R.id.MENU_KW_MINUS_BUTTON:
					weekNavigator.previousWeek();
					reloadList();
					break;
			}
		}
	};
	final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index into items as built in onCreateDialog, so the order of additions
			// there decides which action a row triggers.
			MenuItem2 mi = (MenuItem2) optionAdapter.getItem(which);
			dialog.dismiss();
			 switch (mi.action) {
             case 45678 : {
                 // Removing the cached option dialog forces the next long click to rebuild it for
                 // the newly selected row.
                 removeDialog(3456);
                 deleteSelected();
                 break;
             }
             case 675678 : {
                 // Dialog 1 is removed before showing so that onCreateDialog builds it again with
                 // the _id and name of the current row instead of a cached earlier one.
                 removeDialog(3456);
                 removeDialog(1);
                 showDialog(1);
                 break;
             }
             default : {
                 removeDialog(3456);
                 break;
             }

			 }
		}
	};

	/**
	 * Returns null for every mode except 1 and 2, which the caller takes as the signal to hide the
	 * item spinner.
	 */
	private Cursor createSearchCursor() {
		switch (searchMode) {
			case 1: // Bauvorhaben

				return AppState.getDatabase().getBauvorhabenCursor();
			case 2: // Gerät
				return AppState.getDatabase().getGeraeteCursor();
			default:
				return null;
		}
	}

	private void bindSearchAdapter() {
		String[] from = new String[]{"ListItem", "_id"};
		int[] to = new int[]{R.id.bauvorhaben_searchitem_text, R.id.bauvorhaben_searchitem_id};

		// The item spinner listener reads column 0 of the chosen row as the id and column 1 as the
		// text, so the search cursors must put those columns first.
		searchAdapter = new SimpleCursorAdapter(context, R.layout.bauvorhabensearch_item, searchCursor, from, to);
		searchAdapter.setDropDownViewResource(R.layout.bauvorhabensearch_dropdown_item);
		searchItemSpinner.setAdapter(searchAdapter);
	}

	@SuppressLint("Range")
	protected void deleteSelected() {
		// Uses the position stored by the long click, and reloads only when deleteFreiMeldung
		// reports success.
		Cursor row = (Cursor) adapter.getItem(currentSelected);
		int id = row.getInt(row.getColumnIndex("_id"));
		if (AppState.getDatabase().deleteFreiMeldung(id)) {
			reloadList();
		}
	}

	protected void deleteById(int id) {
		// Called from confirmation dialog 1 with the _id captured when that dialog was built.
		if (AppState.getDatabase().deleteMeldung(id)) {
			reloadList();
		}
	}

	/**
	 * Each call updates the week label and builds a new adapter from the week bounds and the
	 * current searchItem, so every filter or week change must end here.
	 */
	protected void reloadList() {
		monthLabel.setText(weekNavigator.getWeekLabel());
		/* Cursor Laden */
		Cursor c = AppState.getDatabase().getHistoryCursor(searchItem, weekNavigator.getWeekBegin(), weekNavigator.getWeekEnd(), 0);
		/* ListView Adapter mit Cursor verbinden */
		int[] to = new int[]{R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer};
		String[] from = new String[]{"GeraeteBezeichnung", "GeraeteID"};
		int layoutmode = AppState.getSettings().isSortGeraetByNumber() ? R.layout.geraeteerfassung_item
				: R.layout.geraeteerfassung_bezeichnungfirst_item;
		adapter = new DeviceCursorAdapter(getApplicationContext(), layoutmode, c, from, to, false);

		getListView().setAdapter(adapter);
		// Only a long-click listener is registered, so this list opens the option dialog through
		// onItemSelected.
		adapter.addLongClickListener(this);

	}

	@Override
	public void onItemSelected(Integer k, boolean c, Object o) {
		currentSelected = k;
		Log.i("bau-mobil", LOG_TAG + " onItemClicked :" +k + " longclick:" + String.valueOf(c));
		removeDialog(3456);
		showDialog(3456);
	}

	@Override
	public void onResult(Object selection) { }

	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);

		setContentView(R.layout.geraeteerfassung_history);
		context = this.getApplicationContext();
		context = this.getApplicationContext();
		TextView lbl = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		lbl.setOnClickListener(buttonClickListener);
		lbl = (TextView) findViewById(R.id.MENU_KW_MINUS_BUTTON);
		lbl.setOnClickListener(buttonClickListener);
		lbl = (TextView) findViewById(R.id.MENU_KW_PLUS_BUTTON);
		lbl.setOnClickListener(buttonClickListener);

		ImageView img = (ImageView) findViewById(R.id.ArrowLeft);
		img.setOnClickListener(buttonClickListener);
		img = (ImageView) findViewById(R.id.ArrowRight);
		img.setOnClickListener(buttonClickListener);
		monthLabel = (TextView) findViewById(R.id.label_CalenderMonth);

		// Created before the spinners get their listeners, because those listeners call
		// reloadList, which reads weekNavigator and monthLabel.
		weekNavigator = new WeekCalendar();

		getListView().setChoiceMode((ListView.CHOICE_MODE_SINGLE));

		getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
											   int pos, long id) {
							
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		Spinner searchType = (Spinner) findViewById(R.id.history_searchby_spinner);
		searchItemSpinner = (Spinner) findViewById(R.id.kostenstelle_searchitem_spinner);
		String[] items = getResources().getStringArray(R.array.spinneritems_geraetehistory);
		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(this, R.layout.bau_mobil_spinner_item, R.id.text1, items);
		spAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
		searchType.setAdapter(spAdapter);

		searchType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {


				searchMode = arg2;
				// Closes the previous search cursor before replacing it, so switching the search
				// type repeatedly does not leave cursors open.
				if (searchCursor != null) {
					if (!searchCursor.isClosed()) searchCursor.close();
				}

				searchCursor = createSearchCursor();
				if (searchCursor != null) {
					searchItemSpinner.setVisibility(View.VISIBLE);
					bindSearchAdapter();
				} else {
					searchItemSpinner.setVisibility(View.GONE);
					searchItem = null;
					reloadList();
				}
				}catch(Exception e){
					Log.e("bau-mobil",LOG_TAG + e.getMessage());
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		searchItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
				// The adapter returns its cursor moved to the chosen row; a searchMode other than
				// 1 or 2 leaves searchItem unchanged but still reloads.
				SQLiteCursor crs = (SQLiteCursor) arg0.getItemAtPosition(arg2);
				switch (searchMode) {
					case 1: // Bauvorhaben
						searchItem = new CostCenter(crs.getInt(0), crs.getString(1));
						searchItem.kind = "B";
						break;
					case 2: // Gerät
						searchItem = new CostCenter(crs.getInt(0), crs.getString(1));
						searchItem.kind = "G";
						break;
				}
				reloadList();
				}catch(Exception e){
					Log.e("bau-mobil", LOG_TAG  + e.getMessage());
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		initDefaults();
	}

	@Override
	@SuppressLint("Range")
	protected Dialog onCreateDialog(int id, Bundle args) {
		try {
			// Both dialogs read the row at currentSelected, so this must run after a long click
			// has set it; any failure is logged and falls through to the superclass.
			Cursor row = (Cursor) adapter.getItem(currentSelected);
			String GeraeteBezeichnung  = row.getString(row.getColumnIndex("GeraeteBezeichnung"));
			int BuchungsArt = row.getInt(row.getColumnIndex("BuchungsArt"));
			if (id == 1) {
				// Stored as a final local so the positive button can delete this record even if
				// the selection changes later.
				final int n = row.getInt(row.getColumnIndex("_id"));

				String msg = MessageFormat.format(
						context.getResources().getString(
								R.string.Dialog_deleteGeraeteMeldung), GeraeteBezeichnung);
				return new AlertDialog.Builder(this).setMessage(msg)
						.setPositiveButton(R.string.DialogYes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										removeDialog(1);
										deleteById(n);
									}
								}).setNegativeButton(R.string.DialogNo,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										removeDialog(1);
									}
								}).create();
			} else if (id == 3456) {

				items.clear();

				// For BuchungsArt 5 only the delete option is added, so it sits at index 0; for
				// BuchungsArt 2 the option with action 45678 is at index 0 and the delete option
				// at index 1.
				if (BuchungsArt < 4) {
					items.add(new MenuItem2(context.getResources(),
							R.string.item_delete_GeraeteFreiMeldung,
							R.drawable.menu_green_month, 45678));
				}
				items
						.add(new MenuItem2(context.getResources(),
								R.string.item_delete_GeraeteMeldung,
								R.drawable.menu_green_delete, 675678));

				optionAdapter = new MenuItemAdapter(context, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(GeraeteBezeichnung);
				builder.setAdapter(optionAdapter, dialogClickListener);
				builder.setInverseBackgroundForced(true);

				return builder.create();

			}
		}catch(Exception e){
			Log.e("bau-mobil", LOG_TAG  + e.getMessage());

		}
		// Reached for unknown ids or after an exception, and it hands the id to the superclass.
		return super.onCreateDialog(id);
	}

	private void initDefaults() {
		
	}

}
