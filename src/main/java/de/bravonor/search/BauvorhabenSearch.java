/*
 * Picks one row of the Bauvorhaben table and hands its ID_Kostenstelle back to the caller as the
 * "ID" extra of the launching intent with RESULT_OK. onCreate reads the launch extras and fills a
 * search-by spinner from buildSearchByList. Choosing a mode there opens a value cursor through
 * createCursorForSearchBy and fills a second spinner, whose selection sets filterValue.
 * applyFilter then runs queryBauvorhaben with searchBy, filterValue and any typed text, and
 * replaces resultCursor and the list adapter. The fields searchBy, filterValue, resultCursor and
 * spinnerCursor are shared by these callbacks, and the chosen mode and value are saved in
 * AppState's settings so the next launch restores them.
 */
package de.bravonor.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.BaseCursorAdapter;
import app.adapter.SearchByAdapter;

import app.model.BaseActivity3;
import app.model.SearchByItem;
import app.model.SelectionListener;
import app.model.SettingsStore;

import app.model2.Building;
import app.model2.CatalogEntry;

import app.data.SqliteBackupHelper;

import state.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BauvorhabenSearch extends BaseActivity3 implements SelectionListener {

	private static final String TAG = BauvorhabenSearch.class.getSimpleName() + ",";

	/**
	 * Current search mode, taken from the type of the chosen SearchByItem; -1 until a mode is
	 * selected, which queryBauvorhaben treats as an unfiltered list.
	 */
	protected int searchBy = -1;

	/**
	 * Value picked in the value spinner: the Ort text in mode 1, the _id column in modes 2 to 4,
	 * and null in every other mode. queryBauvorhaben binds it as the first query argument.
	 */
	protected String filterValue;

	private SqliteBackupHelper dbHelper = null;

	private ListView resultList = null;

	private BaseCursorAdapter resultAdapter = null;

	private LinearLayout searchLayout = null;

	private EditText searchText = null;
	private TextView filterCountView = null;
	/**
	 * Row count of the unfiltered query, computed once in onCreate.
	 */
	private Integer totalCount = 0;
	/**
	 * Cursor behind the result list; each applyFilter closes the previous one before replacing it.
	 */
	private Cursor resultCursor;
	/**
	 * Cursor behind the value spinner; replaced whenever the search mode changes.
	 */
	private Cursor spinnerCursor;
	private Spinner valueSpinner = null;
	private SimpleCursorAdapter valueAdapter = null;
	/**
	 * Index into the list built by buildSearchByList, not into the string array; defaults to 1
	 * when no position is stored.
	 */
	private int searchByPosition = 1;
	// Column of the value cursor compared with the stored search value
	private int valueColumn = 1;
	private Context appContext;
	/**
	 * Set by the "LV" extra; restricts results to rows with LV>0.
	 */
	private boolean lvOnly = false;
	/**
	 * Set by the "TOP" extra; forces the first search-by entry to be preselected.
	 */
	private boolean topOnly = false;
	/**
	 * Set from the "NUDATE" extra (milliseconds); limits mode 0 to entries dated on or before it.
	 */
	private Date nuDate = null;
	/**
	 * Set by the "USED" extra; switches modes 5 and 6 to buildUnionSql and hides the modes that
	 * need a value list.
	 */
	private boolean usedOnly = false;

	/**
	 * Closes both cursors if they are open; used before new value cursors are built and in
	 * finalize.
	 */
	private void closeCursors() {

		if (spinnerCursor != null && !spinnerCursor.isClosed()) {

			Log.i("bau-mobil", TAG + " Close Cursor" + spinnerCursor.toString());
			spinnerCursor.close();
		}
		if (resultCursor != null && !resultCursor.isClosed()) {
			resultCursor.close();
		}
	}

	/**
	 * Re-runs the result query for the current searchBy and filterValue. A null or empty search
	 * means no name filter. The list adapter is rebuilt each time.
	 */
	private void applyFilter(String search) {

		try {

			// Hides the search bar, so every filter run also closes it.
			searchLayout.setVisibility(View.GONE);

			// The old cursor is closed before it is replaced, so only one result cursor stays
			// open.
			if (resultCursor != null && !resultCursor.isClosed()) {
				resultCursor.close();
			}

			if (search != null && search.length() > 0) {
				resultCursor = queryBauvorhaben(searchBy, search, lvOnly);
			} else {
				resultCursor = queryBauvorhaben(searchBy, null, lvOnly);
			}
			updateFilterCount();
		} catch (Exception e) {

			Log.e("bau-mobil", TAG + "SetDataAdapter:" + e.getMessage());
		}

		// Maps the Bezeichnung and _id columns onto the two text views of an item row.
		int[] fieldIds = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };

		String[] fieldNames = { "Bezeichnung", "_id" };

		int layout = R.layout.bauvorhaben_item;
		// The item layout follows the sort setting: number first by default, name first when
		// sorting by number is off.
		if (!AppState.getSettings().isSortByNumber()) {
			layout = R.layout.bauvorhaben_bezeichnungfirst_item;
		}
		// The adapter is built even if the query failed, and reports row selections back through
		// onItemSelected.
		resultAdapter = new BaseCursorAdapter(getApplicationContext(), layout, resultCursor, fieldNames, fieldIds, search,
				searchBy);
		resultAdapter.setSelectionListener(this);
		setListAdapter(resultAdapter);
	}

	/**
	 * Collects each Bauvorhaben that is referenced by personnel hours (of an hour type whose
	 * Auswahl is not 'N'), equipment hours, NachunternehmerErfassung, Fotodokumentation or
	 * Zulagenerfassung. UNION removes duplicates across these sources. The outer select also
	 * exposes _id as ID_Kostenstelle, so the number filter and ordering used by queryBauvorhaben
	 * still resolve.
	 */
	private String buildUnionSql() {
		StringBuilder sql = new StringBuilder();

		sql.append("SELECT DISTINCT _id, Bezeichnung FROM ( ");
		sql.append("SELECT DISTINCT Bauvorhaben.ID_Kostenstelle AS _id, Bauvorhaben.Bezeichnung ");
		sql.append("FROM  Stundenerfassung_MitarbeiterData ");
		sql.append("INNER JOIN Bauvorhaben ON (Stundenerfassung_MitarbeiterData.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle) ");

		sql.append("INNER JOIN Stundenerfassung_Mitarbeiter ON (Stundenerfassung_MitarbeiterData.ID_Stundenerfassung_Mitarbeiter = Stundenerfassung_Mitarbeiter.ID) ");

		sql.append("LEFT OUTER JOIN Stundenerfassung ON (Stundenerfassung_Mitarbeiter.ID_Erfassung = Stundenerfassung.ID) ");
		sql.append("INNER JOIN Stundenarten ON (Stundenerfassung_MitarbeiterData.ID_StundenArt = Stundenarten.ID_Stundenart) ");
		sql.append("WHERE Stundenarten.Auswahl <> 'N' ");
		sql.append("UNION ");
		sql.append("SELECT DISTINCT Bauvorhaben.ID_Kostenstelle AS _id,  ");
		sql.append("Bauvorhaben.Bezeichnung ");
		sql.append("FROM Stundenerfassung ");
		sql.append("INNER JOIN Stundenerfassung_Geraet ON (Stundenerfassung.ID = Stundenerfassung_Geraet.ID_Erfassung) ");
		sql.append("INNER JOIN Stundenerfassung_GeraeteData ON (Stundenerfassung_Geraet.ID = Stundenerfassung_GeraeteData.ID_Erfassung_Geraet) ");
		sql.append("INNER JOIN Bauvorhaben ON (Stundenerfassung_GeraeteData.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle)");

		sql.append(") ");
		sql.append("UNION ");
		sql.append("SELECT DISTINCT NachunternehmerErfassung.ID_Kostenstelle AS _id,  Bauvorhaben.Bezeichnung ");
		sql.append("FROM NachunternehmerErfassung ");
		sql.append("INNER JOIN Bauvorhaben ON (NachunternehmerErfassung.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle) ");
		sql.append("UNION ");
		sql.append("SELECT DISTINCT Fotodokumentation.ID_Kostenstelle AS _id,  Bauvorhaben.Bezeichnung ");
		sql.append("FROM Fotodokumentation ");
		sql.append("INNER JOIN Bauvorhaben ON (Fotodokumentation.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle) ");
		sql.append("UNION ");
		sql.append("SELECT DISTINCT Zulagenerfassung.ID_Kostenstelle_Bauvorhaben AS _id,  Bauvorhaben.Bezeichnung ");
		sql.append("FROM Zulagenerfassung ");
		sql.append("INNER JOIN Bauvorhaben ON (Zulagenerfassung.ID_Kostenstelle_Bauvorhaben = Bauvorhaben.ID_Kostenstelle) ");

		// wrapped, so that a search filter appended by the caller applies to every part of the union
		return "SELECT _id, Bezeichnung, _id AS ID_Kostenstelle FROM (" + sql + ") ";

	}

	/**
	 * Lists the distinct client companies referenced by Bauvorhaben.ID_Auftraggeber; ListItem is
	 * shown, and _id is the contact ID used as the filter value in mode 2.
	 */
	private Cursor queryCustomers() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String sql = "SELECT DISTINCT "
				+ " Kontakte.Firma AS ListItem, Kontakte.ID_Kontakt as _id FROM Bauvorhaben INNER JOIN Kontakte ON Bauvorhaben.ID_Auftraggeber = Kontakte.ID_Kontakt order by Kontakte.Firma COLLATE NOCASE";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Lists the distinct Baustellenarten in use, with their Id as _id for the filter in mode 4.
	 */
	private Cursor queryConstructionTypes() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String sql = "SELECT DISTINCT "
				+ " Baustellenarten.Bezeichnung AS ListItem ,Baustellenarten.Id as _id FROM Bauvorhaben INNER JOIN Baustellenarten ON Bauvorhaben.BaustellenArt = Baustellenarten.Id order by Baustellenarten.Bezeichnung COLLATE NOCASE ";
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Lists managers referenced by ID_Bauleiter as "Name, Vorname", with the personnel number as
	 * _id for mode 3.
	 */
	private Cursor queryManagers() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String sql = "SELECT DISTINCT "
				+ " Mitarbeiter.Name || ', ' || Mitarbeiter.Vorname AS ListItem,Mitarbeiter.ID_PersonalNr AS _id "
				+ "FROM Bauvorhaben INNER JOIN Mitarbeiter ON Bauvorhaben.ID_Bauleiter = Mitarbeiter.ID_PersonalNr "
				+ "ORDER BY Bauleiter COLLATE NOCASE ";

		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Returns the value list for the current mode, or null for modes without one (0 and 5 to 7). A
	 * null result tells the caller to hide the value spinner.
	 */
	private Cursor createCursorForSearchBy() {
		Cursor cursor = null;
		try {

			closeCursors();
			// valueColumn picks the column that setUpValueSpinner compares with the saved value:
			// _id for IDs, but ListItem for cities because their _id is a constant.
			valueColumn = 1;
			if (searchBy == 1) {
				valueColumn = 0;
				cursor = queryCities();

			} else if (searchBy == 2) {

				cursor = queryCustomers();

			} else if (searchBy == 3) {
				cursor = queryManagers();

			} else if (searchBy == 4) {
				cursor = queryConstructionTypes();

			}
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + " SerachBy :" + String.valueOf(searchBy) + " :" + e.getMessage());
		}

		return cursor;

	}

	/**
	 * Cities have no key of their own, so _id is fixed at 0 and the city text itself serves as the
	 * filter value.
	 */
	private Cursor queryCities() {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		String sql = "SELECT DISTINCT Ort AS ListItem,0 as _id From Bauvorhaben order by Ort COLLATE NOCASE ";

		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}

	/**
	 * Builds the entries of the search-by spinner from the string array. The array index becomes
	 * the item type, which is later used as searchBy. Because entries can be skipped, list
	 * positions and types can differ.
	 */
	private ArrayList<SearchByItem> buildSearchByList() {
		ArrayList<SearchByItem> rc = new ArrayList<SearchByItem>();
		try {

			int resId = R.array.spinneritems_bvh_search;
			String[] items = getResources().getStringArray(resId);
			// A negative stored position means none is saved, and the default is kept.
			if (AppState.getSettings().getSearchByPosition() >= 0) {
				searchByPosition = AppState.getSettings().getSearchByPosition();
			}

			// A date limit or the TOP extra forces position 0, whichever position was saved.
			if (nuDate != null || topOnly) {

				searchByPosition = 0;
			}
			for (int i = 0; i < items.length; i++) {

				switch (i) {
				case 0:
					// Mode 0 is left out when only LV>0 rows are wanted.
					if (!lvOnly) {
						rc.add(new SearchByItem(items[i], R.drawable.searchby_top, i));
					}
					break;
				case 1:
					if (!usedOnly) {
						rc.add(new SearchByItem(items[i], R.drawable.searchby_ort, i));
					}
					break;
				case 2:
					if (!usedOnly) {
						Cursor curA = queryCustomers();
						// Client and construction-type filters appear only if there is more than
						// one value to choose from; the manager filter needs only one.
						if (curA.getCount() > 1) {
							rc.add(new SearchByItem(items[i], R.drawable.searchby_auftraggeber, i));
						}
					}
					break;
				case 3:
					if (!usedOnly) {
						Cursor curB = queryManagers();
						if (curB.getCount() > 0) {
							rc.add(new SearchByItem(items[i], R.drawable.searchby_bauleiter, i));
						}
					}
					break;
				case 4:
					if (!usedOnly) {
						Cursor curC = queryConstructionTypes();
						if (curC.getCount() > 1) {
							rc.add(new SearchByItem(items[i], R.drawable.searchby_baustellenart, i));
						}
					}
					break;
				case 5:
					rc.add(new SearchByItem(items[i], R.drawable.searchby_all, i));
					break;
				case 6:
					rc.add(new SearchByItem(items[i], R.drawable.searchby_number, i));
					break;
				case 7:
					if (!usedOnly) {
						rc.add(new SearchByItem(items[i], R.drawable.searchby_gps, i));
					}
					break;

				}
			}
			// Falls back to position 1 if the saved position is past the end of the shortened
			// list; for example, a saved 6 becomes 1 when only 3 entries remain.
			if (searchByPosition >= rc.size()) {
				searchByPosition = 1;
			}

		} catch (Exception e) {

			Log.e("bau-mobil", TAG + "getSearchbyList:" + e.getMessage());
		}
		return rc;

	}

	/**
	 * Shows the row count of resultCursor in the FilterCount label. It is called inside
	 * applyFilter's try block, so a null cursor only gets logged.
	 */
	private void updateFilterCount() {
		filterCountView.setText(String.format(getResources().getString(R.string.label_FilterCount),
				String.valueOf(resultCursor.getCount())));
	}

	/**
	 * Binds spinnerCursor to the value spinner and preselects the row matching the saved search
	 * value.
	 */
	private void setUpValueSpinner() {
		String[] fieldNames = { "ListItem", "_id" };
		int[] to = new int[] { R.id.list_Bezeichnung };

		valueAdapter = new SimpleCursorAdapter(appContext, R.layout.simple_list_item, spinnerCursor, fieldNames, to);

		// Stays -1 (no preselection) when nothing is saved or no row matches.
		int selection = -1;
		String before = AppState.getSettings().getSearchValue();
		try {
			spinnerCursor.moveToFirst();
			// Walks the rows from the first and stops at the first case-insensitive match or at a
			// null value. Without a match the position ends at getCount; for example, with 3 rows
			// it stops at 3, and no row is selected.
			while (before != null && spinnerCursor.getPosition() < spinnerCursor.getCount() && spinnerCursor.getPosition() >= 0) {

				if (spinnerCursor.isNull(valueColumn) || spinnerCursor.getString(valueColumn).equalsIgnoreCase(before)) {
					break;
				}
				spinnerCursor.moveToNext();
			}
			if (before != null && spinnerCursor.getPosition() < spinnerCursor.getCount()) {
				selection = spinnerCursor.getPosition();
			}
			valueAdapter.setDropDownViewResource(R.layout.simple_dropdown_item);
			valueSpinner.setAdapter(valueAdapter);

			if (selection >= 0) {
				valueSpinner.setSelection(selection);
			}
		} catch (Exception e) {
			Log.e("bau-mobil", TAG + " setSpinnerItemList" + e.getMessage());
		}

	}

	/**
	 * Opens the search bar with an empty field and focus, or closes it, hides the keyboard and
	 * reloads the list without a name filter.
	 */
	private void toggleSearchBar() {

		try {
			// get the associated InputMethodManager
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			if (this.searchLayout.getVisibility() == View.GONE) {
				this.searchLayout.setVisibility(View.VISIBLE);
				this.searchText.setText("");

				this.searchText.setFocusableInTouchMode(true);
				this.searchText.requestFocus();

			} else {
				this.searchLayout.setVisibility(View.GONE);

				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

				applyFilter(null);
			}

		} catch (Exception e) {
			Log.e("bau-mobil", TAG + e.getMessage());
		}

	}

	/**
	 * Runs the filter when the keyboard's Done or Search action is pressed.
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Release focus from control
					v.clearFocus();
					applyFilter(searchText.getText().toString());
				} catch (Exception e) {
					Log.e("bau-mobil", TAG + e.getLocalizedMessage());
				}
			}
			// Returns true for every action, so the field consumes all editor actions.
			return true;
		}
	};
	/**
	 * Handles the header buttons: back cancels the activity, and search toggles the search bar.
	 */
	final android.view.View.OnClickListener buttonClickListener = new android.view.View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (viewId) {
			case R.id.MENU_BACK_BUTTON:
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;
			case R.id.MENU_SEARCH_BUTTON:
				toggleSearchBar();
				break;

			}

		}
	};

	/**
	 * Releases any open cursors when the object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {

		closeCursors();
		super.finalize();
	}

	/**
	 * Called by the list adapter with the chosen object. The ID is taken from an Integer, a
	 * Building's getId or a CatalogEntry's catalogId; a null value is ignored. Other object types
	 * still finish with RESULT_OK, just without an ID.
	 */
	@Override
	public void onItemSelected(Integer requestId, boolean ok, Object value) {
		if (value != null) {
			Intent resultIntent = getIntent();
			if (value instanceof Integer) {
				resultIntent.putExtra("ID", (Integer) value);
			} else if (value instanceof Building) {
				resultIntent.putExtra("ID", ((Building) value).getId());
			} else if (value instanceof CatalogEntry) {
				resultIntent.putExtra("ID", ((CatalogEntry) value).catalogId);
			}
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

	/**
	 * A visible search bar is closed first; only a second back press cancels the activity.
	 */
	@Override
	public void onBackPressed() {

		try {
			if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
				toggleSearchBar();
			} else {

				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	// Called when the activity is first created.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bauvorhaben_list);

		// Stays null if setup fails, which skips wiring both spinner listeners below.
		Spinner searchBySpinner = null;
		try {

			dbHelper = AppState.getDatabase().getDatabase();

			resultList = getListView();
			resultList.setItemsCanFocus(true);
			searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
			searchLayout.setVisibility(View.GONE);

			searchText = (EditText) findViewById(R.id.bauvorhaben_searchtxt);
			searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			searchText.setHint(R.string.searchlabel_Bauvorhaben);
			// Detect soft keyboard Go/Search button press
			searchText.setOnEditorActionListener(editorActionListener);
			// Show the search action on the keyboard
			searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			final Intent intent = getIntent();
			// "USED" is read here, before the other extras, so it is already set when the query
			// below runs.
			usedOnly = intent.getBooleanExtra("USED", false);
			// Mode -1 counts all rows; lvOnly is still false at this point, because the "LV" extra
			// is read further down.
			Cursor curL = queryBauvorhaben(-1, null, lvOnly);
			totalCount = curL.getCount();

			filterCountView = (TextView) findViewById(R.id.FilterCount);

			appContext = getApplicationContext();

			Button applyButton = (Button) findViewById(R.id.bauvorhaben_filter_btn);

			applyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					applyFilter(searchText.getText().toString());

					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				}
			});

			// The search-by spinner selects the mode, and the value spinner selects the filter
			// value for that mode.
			searchBySpinner = (Spinner) findViewById(R.id.bauvorhaben_searchby_spinner);
			valueSpinner = (Spinner) findViewById(R.id.bauvorhaben_searchitem_spinner);
		} catch (Exception ex) {

		}

		if (searchBySpinner != null) {
			searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					SearchByItem selItem = (SearchByItem) parent.getItemAtPosition(position);

					// Saves the list position so the same entry is preselected on the next launch.
					AppState.getSettings().setSearchByPosition(position);
					searchBy = selItem.getType();

					// The previous value cursor is closed and cleared before a new one is created.
					if (spinnerCursor != null && !spinnerCursor.isClosed()) {

						spinnerCursor.close();
						try {
							Thread.sleep(300);
							spinnerCursor = null;
						} catch (InterruptedException e) {

							e.printStackTrace();
						}
					}

					// createCursorForSearchBy also closes resultCursor; a new result cursor is
					// produced later by applyFilter.
					spinnerCursor = createCursorForSearchBy();
					if (spinnerCursor != null) {
						valueSpinner.setVisibility(View.VISIBLE);
						setUpValueSpinner();

					} else {
						// Modes without a value list drop the filter and show every row of the
						// mode right away.
						valueSpinner.setVisibility(View.GONE);
						filterValue = null;
						applyFilter(null);

						// For modes above 0 without a value list (5 to 7), the text search bar is
						// toggled so the user can type a name or number.
						if (searchBy > 0) {

							toggleSearchBar();
						}
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

		}
		if (valueSpinner != null) {

			valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// The spinner item is the value cursor moved to the clicked row.
					SQLiteCursor cursor = (SQLiteCursor) parent.getItemAtPosition(position);

					// Mode 1 keeps the city text (column 0); modes 2 to 4 keep the _id column
					// (column 1); other modes clear the filter value.
					switch (searchBy) {
					case 0:
						filterValue = null;
						break;
					case 1:
						filterValue = cursor.getString(0);
						break;
					case 2:
						filterValue = cursor.getString(1);
						break;
					case 3:
						filterValue = cursor.getString(1);
						break;
					case 4:
						filterValue = cursor.getString(1);
						break;
					case 5:
						filterValue = null;
						break;
					case 6:
						filterValue = null;
						break;
					}
					// The saved value is matched by setUpValueSpinner on the next launch.
					AppState.getSettings().setSearchValue(filterValue);
					applyFilter(null);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
		}

		final Intent intent = getIntent();

		// Each extra is only checked for presence; "LV" and "TOP" values are not read.
		if (intent.getExtras() != null) {

			if (intent.getExtras().containsKey("LV")) {
				lvOnly = true;

			}
		}
		if (intent.getExtras() != null) {

			if (intent.getExtras().containsKey("NUDATE")) {
				Calendar cal = Calendar.getInstance();
				// NUDATE is read as epoch milliseconds and turned into a Date.
				cal.setTimeInMillis(intent.getLongExtra("NUDATE", 0));
				nuDate = cal.getTime();

			}
		}
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("TOP")) {
				topOnly = true;

			}
		}

		// Built after the extras are read, because lvOnly, usedOnly, nuDate and topOnly decide
		// which modes are listed and which position is preselected.
		SearchByAdapter adapter = new SearchByAdapter(getApplicationContext(), R.layout.bauvorhabensearchby_item,
				buildSearchByList());

		adapter.setDropDownViewResource(R.layout.bauvorhabensearchby_dropdown_item);
		if (searchBySpinner != null) {
			searchBySpinner.setAdapter(adapter);
			// Setting the selection fires the search-by listener, which loads the value list and
			// the first results.
			searchBySpinner.setSelection(searchByPosition);
		}
		
		TextView viewButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		viewButton.setOnClickListener(buttonClickListener);

		TextView buttonSearch = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
		
		buttonSearch.setOnClickListener(buttonClickListener);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/**
	 * Column 0 of a result row is _id, that is, ID_Kostenstelle, which is returned as "ID".
	 */
	@Override
	protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		Cursor cursor = null;
		try {
			cursor = (SQLiteCursor) getListAdapter().getItem(position);

			Integer selectedId = cursor.getInt(0);
			Intent resultIntent = getIntent();
			resultIntent.putExtra("ID", selectedId);
			setResult(RESULT_OK, resultIntent);
			finish();

		} catch (Exception e) {

			Log.e("bau-mobil", TAG + "onListItemClick ex:" + "\n\r" + e.toString());

		}
	}

	/**
	 * Opens or closes the in-page search bar for the device's search key.
	 */
	@Override
	public boolean onSearchRequested() {

		toggleSearchBar();
		// Returns false, so no system search UI is started.
		return false;
	}

	/**
	 * Builds and runs the Bauvorhaben query for a mode. filterValue is the first bound argument,
	 * search adds a LIKE on the name (or on ID_Kostenstelle in mode 6), and lvOnly adds LV>0. For
	 * example, mode 1 with filterValue "A" and search "ab" gives WHERE Ort=? AND Bezeichnung like
	 * ? AND LV>0, with arguments {"A", "%ab%"}. Returns null if the query throws.
	 */
	public Cursor queryBauvorhaben(int searchby, String search, boolean lvOnly) {
		Cursor cursor = null;
		// Modes that bind no value reset searchArgs to null below, so a stale filterValue is not
		// bound.
		String[] searchArgs = { filterValue };
		if (searchArgs[0] == null) {

			searchArgs = null;
		}
		// Base query for modes -1 and 7, and for modes 5 and 6 unless usedOnly is set.
		String sql = "select ID_Kostenstelle as _id ,Bezeichnung from Bauvorhaben ";
		String rSql = "";
		switch (searchby) {

		case -1:
		case 7:
			searchArgs = null;
			break;
		// Mode 0 takes up to 10 of the most recent entries from personnel hours and up to 10 from
		// equipment hours, sorted by VoreinstellungDatum in descending order. It unites them and
		// returns at most 15, sorted by name.
		case 0:
			StringBuilder sqlB = new StringBuilder();

			sqlB.append("SELECT DISTINCT _id, Bezeichnung FROM ( ");
			sqlB.append("SELECT DISTINCT Bauvorhaben.ID_Kostenstelle AS _id, Bauvorhaben.Bezeichnung ");
			sqlB.append("FROM  Stundenerfassung_MitarbeiterData ");
			sqlB.append("INNER JOIN Bauvorhaben ON (Stundenerfassung_MitarbeiterData.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle) ");
			sqlB.append("INNER JOIN Stundenerfassung_Mitarbeiter ON (Stundenerfassung_MitarbeiterData.ID_Stundenerfassung_Mitarbeiter = Stundenerfassung_Mitarbeiter.ID) ");
			sqlB.append("LEFT OUTER JOIN Stundenerfassung ON (Stundenerfassung_Mitarbeiter.ID_Erfassung = Stundenerfassung.ID) ");
			sqlB.append("INNER JOIN Stundenarten ON (Stundenerfassung_MitarbeiterData.ID_StundenArt = Stundenarten.ID_Stundenart) ");
			sqlB.append("WHERE Stundenarten.Auswahl <> 'N' ");
			if (lvOnly) {
				sqlB.append("AND Bauvorhaben.LV>0 ");
			}
			// The date placeholder is filled only through the nuDate branch further down, which
			// runs when no search text is given.
			if (nuDate != null) {
				sqlB.append("AND Stundenerfassung.VoreinstellungDatum <=? ");

			}
			sqlB.append("ORDER BY  Stundenerfassung.VoreinstellungDatum DESC LIMIT  10) ");

			sqlB.append("UNION ");
			sqlB.append("SELECT DISTINCT * FROM (SELECT DISTINCT Bauvorhaben.ID_Kostenstelle AS _id,  ");
			sqlB.append("Bauvorhaben.Bezeichnung ");
			sqlB.append("FROM Stundenerfassung ");
			sqlB.append("INNER JOIN Stundenerfassung_Geraet ON (Stundenerfassung.ID = Stundenerfassung_Geraet.ID_Erfassung) ");
			sqlB.append("INNER JOIN Stundenerfassung_GeraeteData ON (Stundenerfassung_Geraet.ID = Stundenerfassung_GeraeteData.ID_Erfassung_Geraet) ");
			sqlB.append("INNER JOIN Bauvorhaben ON (Stundenerfassung_GeraeteData.ID_Kostenstelle = Bauvorhaben.ID_Kostenstelle) ");
			if (lvOnly) {
				sqlB.append("WHERE Bauvorhaben.LV>0 ");
			} else if (nuDate != null) {
				sqlB.append("WHERE Stundenerfassung.VoreinstellungDatum <=? ");

			}
			sqlB.append("ORDER BY Stundenerfassung.VoreinstellungDatum DESC LIMIT 10  ) ");

			sqlB.append("ORDER BY Bezeichnung LIMIT 15 ");
			// Mode 0 never binds filterValue, and because the search branch below excludes mode 0,
			// typed text has no effect here.
			searchArgs = null;
			sql = sqlB.toString();
			break;

		// Modes 1 to 4 compare a single column with filterValue.
		case 1:

			sql = "select ID_Kostenstelle as _id ,Bezeichnung from Bauvorhaben WHERE Ort=?";
			break;
		case 2:

			sql = "select ID_Kostenstelle as _id ,Bezeichnung from Bauvorhaben WHERE ID_Auftraggeber=?";
			break;
		case 3:

			sql = "select ID_Kostenstelle as _id ,Bezeichnung from Bauvorhaben WHERE ID_Bauleiter=?";
			break;
		case 4:

			sql = "select ID_Kostenstelle as _id ,Bezeichnung from Bauvorhaben WHERE BaustellenArt=?";
			break;
		// In modes 5 and 6 the search text is the only filter; usedOnly narrows the rows to those
		// referenced elsewhere.
		case 5:
			if (usedOnly) {
				sql = buildUnionSql();
			}

			searchArgs = null;
			break;
		case 6:
			if (usedOnly) {
				sql = buildUnionSql();
			}
			searchArgs = null;

			break;
		default:
			sql = "";
			break;

		}

		// The name filter is joined with WHERE when nothing is bound yet (or under usedOnly), and
		// with AND otherwise, keeping the value argument first.
		if (searchby != 0 && search != null) {

			if (searchby < 6) {

				if (searchArgs == null || usedOnly) {
					sql = sql + (" WHERE Bezeichnung like ? ");
					rSql = "%" + search + "%";

					searchArgs = new String[] { rSql };
				} else {

					sql = sql + (" AND Bezeichnung like ? ");
					rSql = "%" + search + "%";

					searchArgs = new String[] { searchArgs[0], rSql };
				}

			} else {
				// Mode 6 matches the number, ID_Kostenstelle; mode 7 matches the name.
				rSql = "%" + search + "%";

				searchArgs = new String[] { rSql };

				if (searchby == 6) {
					sql = sql + " WHERE ID_Kostenstelle like ? ";
				} else {
					sql = sql + " WHERE Bezeichnung like ? ";
				}
			}

		} else if (searchArgs == null) {

			// Without search text, mode 0 binds the date as an ISO string formatted by AppUtils.
			if (nuDate != null && searchby == 0) {
				searchArgs = new String[] { AppUtils.formatIsoDateMillis(nuDate) };
			}
		}
		// The LV condition is only added outside usedOnly, with AND or WHERE depending on whether
		// the SQL already contains a WHERE.
		if (!usedOnly) {
			if (sql.contains("WHERE")) {
				if (lvOnly) {
					sql = sql + " AND LV>0 ";
				}
			} else {
				if (lvOnly) {
					sql = sql + " WHERE LV>0 ";
				}
			}

			// Mode 0 has its own ORDER BY and LIMIT, so only the other modes get the sort chosen
			// in the settings: by number, or by name then number.
			if (searchby != 0) {
				if (AppState.getSettings().getSortMode() == SettingsStore.SortMode.Nummer) {
					sql = sql + (" order by _id");
				} else {
					sql = sql + (" order by Bezeichnung COLLATE NOCASE, _id");
				}
			}
		} else {

			if (searchby != 0) {
				if (AppState.getSettings().getSortMode() == SettingsStore.SortMode.Nummer) {
					sql = sql + (" order by _id");
				} else {
					sql = sql + (" order by Bezeichnung COLLATE NOCASE, _id");
				}
			}
		}
		try {
			// Every query runs on the readable database through rawQuery with the collected
			// arguments.
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, searchArgs);

		} catch (Exception e) {

			Log.e("bau-mobil", TAG + " getBauvorhabenCursor:" + e.getMessage());
		}
		return cursor;
	}

}
