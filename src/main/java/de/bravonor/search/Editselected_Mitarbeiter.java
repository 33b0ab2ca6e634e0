/*
 * Lets the user pick employees from the local SQLite `Mitarbeiter` table and returns the choice to
 * the calling activity in the "SELECTEDMITARBEITER" intent extra. If the caller passes an integer
 * list under that key, the screen works in multi-select mode with an OK button. Without that list,
 * the OK button is removed and the first item picked ends the activity with that single id. A
 * `ViewSwitcher` swaps between a flat, optionally text-filtered `ListView` (built in
 * `applyFilter`) and an `ExpandableListView` of letter groups (built in `loadGroups`). Both paths
 * store their query result in the shared `cursor` field and refresh the selection count label.
 */
package de.bravonor.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.EmployeeListAdapter2;
import app.adapter.EmployeeTreeAdapter;

import app.model.BaseActivity;
import app.model.ResultCallback;
import app.model.SelectionListener;

import state.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Editselected_Mitarbeiter extends BaseActivity implements ResultCallback {

	/**
	 * Prefix for every log message of this class; the trailing comma separates it from the message
	 * text.
	 */
	private static final String logTag = Editselected_Mitarbeiter.class.getSimpleName() + ",";

	/**
	 * Reassigned by each query method to the app's readable database before running `rawQuery`.
	 */
	protected SQLiteDatabase database = null;
	protected EmployeeListAdapter2 adapter = null;
	/**
	 * Taken from the caller's intent in `onCreate`. Null means single-select mode. It is passed to
	 * both adapters and counted by `updateFilterCount`.
	 */
	protected ArrayList<Integer> selectedIds = null;

	protected TextView okButton;

	private LinearLayout searchLayout = null;
	private EditText searchText = null;
	private TextView filterCountView = null;
	private ViewSwitcher viewSwitcher = null;
	/**
	 * Holds the opposite of the icon's meaning: true while the filter button shows the magnifier,
	 * so the next click applies the typed text. False while it shows the delete icon, so the next
	 * click clears the filter.
	 */
	private boolean filterActive = false;
	/**
	 * Set when the caller's intent has a "SETTINGS" extra; it lets OK return an empty selection.
	 */
	private boolean fromSettings = false;

	/**
	 * Read once in `onCreate` as the search field hint.
	 */
	public int hintResId = R.string.searchlabel_Mitarbeiter;

	/**
	 * Handle keys in the search edit field.
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the IME search action filters. Every action returns true, so the editor never
			// handles it further. Exceptions here are swallowed, which leaves the list unchanged.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					applyFilter(searchText.getText().toString());
					updateFilterButton(true);
				} catch (Exception e) {
				}
				return true;
			} else {
				return true;
			}

		}
	};

	/**
	 * Passing false shows the magnifier and sets the field to true. Passing true shows the delete
	 * icon and sets the field to false. So after a search the next button click clears the filter,
	 * and after clearing it the next click applies the text.
	 */
	private void updateFilterButton(boolean filterActive) {
		try {
			final Button filterButton = (Button) findViewById(R.id.edit_mitarbeiter_filter_btn);
			if (!filterActive) {
				filterButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lupe_icon, 0, 0, 0);
				this.filterActive = true;
			} else {
				filterButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_icon, 0, 0, 0);
				this.filterActive = false;
			}

		} catch (Exception e) {
			Log.e("bau-mobil", logTag + e.getMessage());
		}
	}

	/**
	 * Writes a single Integer under the same extra key that `storeSelectedIds` fills with a list.
	 * The caller receives whichever type the selection mode produced.
	 */
	private void storeSelectedItem(Integer selectedObj) {
		getIntent().putExtra("SELECTEDMITARBEITER", selectedObj);
	}

	/**
	 * Keeps the field and the returned intent extra pointing at the same list.
	 */
	private void storeSelectedIds(ArrayList<Integer> selectedIds) {
		this.selectedIds = selectedIds;
		getIntent().putIntegerArrayListExtra("SELECTEDMITARBEITER", selectedIds);
	}

	/**
	 * Opening the bar starts from empty text and asks for the soft keyboard. Closing it hides the
	 * keyboard and reloads the unfiltered list, so no hidden filter stays active.
	 */
	private void toggleSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (searchLayout.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
			searchText.setText("");
			searchText.setFocusableInTouchMode(true);
			searchText.requestFocus();

			imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			searchLayout.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			applyFilter(null);
		}
	}

	/**
	 * Decides from the view currently shown. From the flat list it loads the groups, which
	 * switches to the tree, and relabels the button to offer the list. From the tree it reloads
	 * the flat list, which switches back, and relabels the button to offer groups.
	 */
	private void toggleListMode() {
		final TextView swichBtn = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);
		int currentViewId = viewSwitcher.getCurrentView().getId();

		if (currentViewId == R.id.SelectedMitarbeiter_MitarbeiterlistView) {
			loadGroups(null);
			swichBtn.setText(R.string.btn_list);
			swichBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_icon, 0, 0);
		} else {
			applyFilter(null);
			swichBtn.setText(R.string.btn_gruppe);
			swichBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.editbox_icon, 0, 0);
		}
	}

	/**
	 * The cursor backing whichever adapter was built last. `applyFilter` closes the previous one
	 * before replacing it.
	 */
	protected Cursor cursor;

	private void closeCursor() {
		if (this.cursor != null && !this.cursor.isClosed()) {
			this.cursor.close();
		}
	}

	/**
	 * Filter the user list
	 * 
	 * @param filter
	 */
	private void applyFilter(String filter) {

		try {
			// release last cursor
			closeCursor();
			// set layout to default layout
			int cId = viewSwitcher.getCurrentView().getId();

			// The switcher has two children, so `showPrevious` from the tree view brings back the
			// flat list.
			if (cId != R.id.SelectedMitarbeiter_MitarbeiterlistView) {
				viewSwitcher.showPrevious();
			}

			// get new data
			if ((filter != null) && (filter.length() > 0)) {
				// Non-empty text goes to the LIKE query. Null or "" loads every employee, sorted
				// by the current setting.
				cursor = queryFilteredMitarbeiter(filter, getSelectedIds());
			} else {
				cursor = queryAllMitarbeiter();
			}

			updateFilterCount();

			// set the column mapping
			String[] from;
			int[] to;

			// Positional pairing: the `MitarbeiterName` column fills the name view and `_id` (the
			// personnel number) fills the number view.
			to = new int[] { R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer };
			from = new String[] { "MitarbeiterName", "_id" };

			// The filter text goes to the adapter along with the shared selection list, and a new
			// adapter replaces the old one on every call.
			adapter = new EmployeeListAdapter2(getApplicationContext(), getItemLayout(), cursor,
					from, to, selectedIds, filter);
			// Registers this activity as a `ResultCallback`, so the adapter's `onResult` calls
			// refresh the count label.
			adapter.addSelectionListener(this);

			ListView lv = (ListView) findViewById(R.id.SelectedMitarbeiter_MitarbeiterlistView);

			// Single-select wiring is added only when there is no preselected list.
			bindSelectionListener(adapter);

			lv.setAdapter(adapter);

		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "SetDataAdapter:" + e.getMessage());
		}
	}

	public void updateFilterCount() {
		// In single-select mode there is no list, so the label keeps its layout text. Example:
		// three selected ids produce `label_FilterCount` formatted with "3".
		if (selectedIds != null) {
			filterCountView.setText(String.format(getResources().getString(R.string.label_FilterCount),
					String.valueOf(selectedIds.size())));
		}
	}

	/**
	 * Binds the selection listener to the list adapter when no ids are preselected
	 */
	public void bindSelectionListener(EmployeeListAdapter2 listAdapter) {
		// With no preselection, a checked item is treated as the final choice and ends the
		// activity through `selectionListener`.
		if (selectedIds == null || selectedIds.isEmpty()) {
			adapter.addCheckListener(selectionListener);
		}
	}

	/**
	 * Switches to the expandable listview
	 */
	public void showTreeView() {
		// Calls `showNext` only when the tree is not already shown, so repeated calls never flip
		// back to the list.
		if (viewSwitcher.getCurrentView().getId() != R.id.MitarbeiterTreelistView) {
			viewSwitcher.showNext();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Last-chance release of the current cursor when the activity object is collected.
		closeCursor();
		super.finalize();
	}

	/**
	 * load the group expandablelist
	 * 
	 * @param filter
	 */
	public void loadGroups(String filter) {
		// Switches to the tree first, so the adapter below goes into a visible view.
		showTreeView();
		// The current selection is passed so the query can append a group row with its count.
		cursor = queryGroups(filter, getSelectedIds());

		int[] groupto = new int[] { R.id.grouplisttext };
		String[] groupfrom = new String[] { "GroupFilter" };

		// set the column mapping
		String[] from;
		int[] to;

		from = new String[] { "MitarbeiterName", "_id" };
		to = new int[] { R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer };

		updateFilterCount();

		EmployeeTreeAdapter adapter = new EmployeeTreeAdapter(getApplicationContext(), cursor,
				R.layout.baumobil_expandable_list_item_1, groupfrom, groupto, getItemLayout(), from, to, filter);

		// The tree adapter shares the same selection list object as the flat list.
		adapter.setCheckedIds(selectedIds);
		this.adapter.addSelectionListener(this);

		ExpandableListView lv = (ExpandableListView) findViewById(R.id.MitarbeiterTreelistView);

		// Hook that runs after the tree adapter is built and before it is attached. Here it does
		// nothing; a subclass can override it to adjust the adapter.
		onGroupAdapterReady(adapter);

		lv.setAdapter(adapter);

	}

	/**
	 * Binds the Onclick listener to the okbutton
	 */
	public void bindClickListeners() {
		okButton.setOnClickListener(clickListener);
	}

	/**
	 * Returns the single selected item to the caller
	 */
	SelectionListener selectionListener = new SelectionListener() {
		@Override
		public void onItemSelected(Integer selectedId, boolean selected, Object obj) {
			// got the result -> return
			storeSelectedItem((Integer) obj);
			// Returns the intent whose extra `storeSelectedItem` just set. The id comes from
			// `obj`, not from `selectedId`.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		};
	};

	final View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Every menu button vibrates before its action runs. Exceptions from an action are
			// logged and the screen stays open.
			int id = v.getId();
			AppUtils.vibrate2(v.getContext());
			try {
				switch (id) {
				case R.id.MENU_SWITCH_BUTTON:
					toggleListMode();
					break;
				case R.id.MENU_SEARCH_BUTTON:
					toggleSearch();
					break;
				case R.id.MENU_BACK_BUTTON:
					setResult(Activity.RESULT_CANCELED, getIntent());
					finish();
					break;
				case R.id.MENU_OK_BUTTON:
					// Requires multi-select mode and either at least one id or a settings caller.
					// Example: a settings caller with an empty list gets RESULT_OK and an empty
					// list, while any other caller sees a toast.
					if (getSelectedIds() != null && (fromSettings || getSelectedIds().size() > 0)) {
						storeSelectedIds(getSelectedIds());
						setResult(Activity.RESULT_OK, getIntent());
						finish();
					} else {
						AppUtils.showToast(Editselected_Mitarbeiter.this, R.string.select_NoMitarbeiter);

					}
					break;
				}

			} catch (Exception e) {
				Log.e("bau-mobil", logTag + e.getMessage());
			}
		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see app.model.ResultCallback#onResult(java.lang.Object)
	 */
	@Override
	public void onResult(Object result) {
		// Adapter callback after a selection change; only the count label is refreshed.
		updateFilterCount();
	}

	@Override
	public void onBackPressed() {
		// The result is set before `super.onBackPressed()` finishes the activity, so the caller
		// gets RESULT_CANCELED together with the unchanged intent.
		setResult(Activity.RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_selectedmitarbeiter_list);

		// search
		searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
		// The search bar starts hidden; `toggleSearch` relies on `GONE` meaning closed.
		searchLayout.setVisibility(View.GONE);

		searchText = (EditText) findViewById(R.id.editmitarbeiter_searchtxt);
		searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchText.setHint(hintResId);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setOnEditorActionListener(editorActionListener);

		// view switcher
		viewSwitcher = (ViewSwitcher) findViewById(R.id.ListViewSwitcher);
		// Prevents an animation when the first child (the flat list) appears on start.
		viewSwitcher.setAnimateFirstView(false);

		// filterbutton
		filterCountView = (TextView) findViewById(R.id.FilterCount);

		final Button filterButton = (Button) findViewById(R.id.edit_mitarbeiter_filter_btn);

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Uses the field's state from the previous `updateFilterButton` call: true filters
				// by the typed text; false empties the field and reloads all employees. The button
				// then flips to the other state.
				if (filterActive) {
					applyFilter(searchText.getText().toString());
				} else {
					searchText.setText("");
					applyFilter(searchText.getText().toString());
				}
				updateFilterButton(filterActive);
				// hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			}
		});

		// get parameter from the calling intent
		final Intent callerIntent = getIntent();
		// A null list here selects single-select mode for the rest of the activity.
		// `getItemLayout` and the OK and selection logic all depend on it.
		selectedIds = callerIntent.getIntegerArrayListExtra("SELECTEDMITARBEITER");

		// load from view config
		if (callerIntent.hasExtra("SETTINGS")) {
			// Only the presence of the extra matters, not its value.
			fromSettings = true;
		}

		// Binds the Onclick listener to the menu buttons
		TextView button;
		button = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		button.setOnClickListener(clickListener);

		okButton = (TextView) findViewById(R.id.MENU_OK_BUTTON);
		// In single-select mode the OK button is taken out of the menu row, leaving selection as
		// the only way to return a result.
		if (selectedIds == null) {
			TableRow tr = (TableRow) findViewById(R.id.MenuRow);
			tr.removeView(okButton);
		}

		button = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
		button.setOnClickListener(clickListener);

		button = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);
		button.setOnClickListener(clickListener);

		// Attaches `clickListener` to the OK button, with the same dispatch as the other menu
		// buttons.
		bindClickListeners();

		// init button
		updateFilterButton(false);

		// The initial content is the unfiltered flat list.
		applyFilter(null);
	}

	@Override
	protected void onPause() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not stay open over the next screen.
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		super.onPause();
	}

	@Override
	public boolean onSearchRequested() {
		toggleSearch();
		// Returning false means the system search UI is not started; the in-screen search bar is
		// toggled instead.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public int getItemLayout() {
		int lid = 0;

		// Four layouts: the sort setting picks number-first or name-first, and multi-select mode
		// picks the editable variant.
		if (AppState.getSettings().isSortByNumber()) {
			if (selectedIds != null) {
				lid = R.layout.edit_mitarbeiter_item;
			} else {
				lid = R.layout.mitarbeiter_item;
			}
		} else {
			if (selectedIds != null) {
				lid = R.layout.edit_mitarbeiter_namefirst_item;
			} else {
				lid = R.layout.mitarbeiter_namefirst_item;
			}
		}

		return lid;
	}

	public Cursor queryAllMitarbeiter() {

		// Sorting by number uses the raw personnel number. Sorting by name ignores case.
		String sort_select_arg = "";

		if (AppState.getSettings().isSortByNumber()) {
			sort_select_arg = new StringBuilder()
					.append(" ORDER BY ").append("Mitarbeiter.ID_PersonalNr")
					.toString();
		} else {
			sort_select_arg = new StringBuilder()
					.append(" ORDER BY ").append("MitarbeiterName")
					.append(" COLLATE NOCASE").toString();
		}

		// Lists only employees with Gewerblich=1, MobileErfassung=1 and GruppeID >= -1. The name
		// is "Name, Vorname", with a missing first name giving "Name, ". The personnel number is
		// aliased to `_id` for cursor adapters.
		String sSql = new StringBuilder()
				.append("SELECT  Mitarbeiter.ID_PersonalNr AS _id ,")
				.append("Mitarbeiter.Name || ', ' || ifnull(Mitarbeiter.Vorname,'') as MitarbeiterName")
				.append(" FROM   Mitarbeiter")
				.append(" WHERE Gewerblich=1 AND MobileErfassung=1 AND GruppeID>=-1 ")
				.append(sort_select_arg)
				.toString();
		
		database = AppState.getDatabase().getDatabase().getReadableDatabase();
		return database.rawQuery(sSql, null);
	}

	/**
	 * 
	 * @param filter
	 * @return matching entries
	 */
	public Cursor queryFilteredMitarbeiter(String filter, ArrayList<Integer> selectedIds) {

		// The same pattern is bound to both LIKE placeholders, matching the name or the personnel
		// number anywhere. Example: "mi" becomes "%mi%".
		String selection = "%" + filter + "%";
		String[] selectionArgs = new String[] { selection, selection };
		StringBuilder ids = new StringBuilder();

		// An empty or null selection becomes "-1" so the IN list is never empty. Example: ids 3
		// and 7 become "3,7".
		if (selectedIds == null || selectedIds.isEmpty()) {
			ids.append("-1");
		} else {
			for (Integer id : selectedIds) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(id.toString());
			}
		}

		// The first branch returns matching employees that are not selected, with Selected=0. The
		// union adds every selected employee, with Selected=1, whether or not it matches the
		// filter. Ordering by Selected puts the matches first and the chosen employees after them.
		String sSql = new StringBuilder()
				.append("SELECT  Mitarbeiter.ID_PersonalNr AS _id ,")
				.append("Mitarbeiter.Name || ', ' || ifnull(Mitarbeiter.Vorname,'') as MitarbeiterName")
				.append(",0 as Selected")
				.append(" FROM   Mitarbeiter")
				.append(" WHERE Gewerblich=1 AND MobileErfassung=1 AND GruppeID>=-1 AND (")
				.append("MitarbeiterName like ? OR ID_PersonalNr like ?) AND NOT _id in (")
				.append(ids)
				.append(")")
				.append(" UNION ")
				.append("SELECT  Mitarbeiter.ID_PersonalNr AS _id ,")
				.append("Mitarbeiter.Name || ', ' || ifnull(Mitarbeiter.Vorname,'') as MitarbeiterName")
				.append(",1 as Selected")
				.append(" FROM   Mitarbeiter")
				.append(" WHERE  _id in (")
				.append(ids).append(")").append(AppState.getSettings().isSortByNumber() ? " ORDER BY Selected,Mitarbeiter.ID_PersonalNr" : " ORDER BY Selected,MitarbeiterName")
				.append(" COLLATE NOCASE").toString();
		database = AppState.getDatabase().getDatabase().getReadableDatabase();

		return database.rawQuery(sSql, selectionArgs);
	}

	/**
	 * Get all Groups from db
	 * 
	 * @param filter
	 * @return matching entries
	 */
	public Cursor queryGroups(String filter, ArrayList<Integer> selectedIds) {

		// Built from the filter even when it is null; the array is cleared below when the filter
		// is empty.
		String selection = "%" + filter + "%";
		String[] selectionArgs = new String[] { selection };
		String tmpSql = null;
		StringBuilder sSql = new StringBuilder();
		String tmpClause = null;
		int idcnt = 0;
		// Each entry of the string array becomes one group row, numbered from 0 by `idcnt` as its
		// `_id`.
		List<String> choices = Arrays.asList(this.getResources().getStringArray(R.array.mitarbeiter_gruppen));
		for (String gruppe : choices) {
			if (sSql.length() > 0) {
				sSql.append(" UNION ");
			}
			// each character of the group matches names starting with it
			StringBuilder tmpClauseBuilder = new StringBuilder();
			// Builds one OR clause per character. Example: a group "AB" yields " AND ( Name like
			// 'A% OR Name like 'B%' ) ". The row counts employees whose surname starts with either
			// letter.
			for (char c : gruppe.toCharArray()) {
				if (tmpClauseBuilder.length() > 0) {
					tmpClauseBuilder.append(" OR ");
				} else {
					tmpClauseBuilder.append(" AND (");
				}
				tmpClauseBuilder.append(" Name like '" + c + "%'");
			}

			tmpClause = tmpClauseBuilder.append(" ) ").toString();

			// Each group row carries its label as `GroupFilter`, its member count as `Anzahl` and
			// Selected=0.
			tmpSql = "SELECT '" + gruppe + "'"
					+ " AS GroupFilter, count (*) AS Anzahl ,0 as Selected , "
					+ idcnt + " as _id"
					+ " FROM   Mitarbeiter"
					+ " WHERE Gewerblich=1 AND MobileErfassung=1 AND GruppeID>=-1 ";
			sSql.append(tmpSql);
			// With no filter text no placeholder is used, so the bind arguments are dropped.
			if (filter != null && filter.length() > 0) {
				sSql.append(" AND Mitarbeiter.ID_PersonalNr AS _id ,"
						+ "Mitarbeiter.Name || ', ' || ifnull(Mitarbeiter.Vorname,'')"
						+ " like ? ");
			} else {
				selectionArgs = null;
			}
			sSql.append(tmpClause);
			++idcnt;
		}

		// Appends one last row labelled with `ChoicesItem`, counting the selected ids. Its `_id`
		// equals the number of groups and it has Selected=1.
		sSql.append(" UNION ")
				.append("SELECT '" + getResources().getString(R.string.ChoicesItem) + "' AS GroupFilter, count (*) AS Anzahl "
						+ ",1 as Selected, " + idcnt + " as _id"
						+ " FROM   Mitarbeiter"
						+ " WHERE ID_PersonalNr in (");

		StringBuilder ids = new StringBuilder();

		// Same "-1" placeholder rule as in `queryFilteredMitarbeiter`, so an empty selection
		// counts zero rows.
		if (selectedIds == null || selectedIds.isEmpty()) {
			ids.append("-1");
		} else {
			for (Integer id : selectedIds) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(id.toString());
			}
		}

		// Sorts by Selected and then by label, so the selection row always comes after every
		// letter group.
		sSql.append(ids).append(")")
				.append(" ORDER BY Selected,GroupFilter ")
				.append(" COLLATE NOCASE");

		database = AppState.getDatabase().getDatabase().getReadableDatabase();
		return database.rawQuery(sSql.toString(), selectionArgs);
	}

	public ArrayList<Integer> getSelectedIds() {
		// Returns the same list object the adapters hold, not a copy.
		return selectedIds;
	}

	public void onGroupAdapterReady(EmployeeTreeAdapter adapter) {

	}
}
