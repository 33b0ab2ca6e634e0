/*
 * Lets the user choose an article from the local SQLite database and returns its ID to the caller
 * as the "ID" extra with RESULT_OK. One ViewSwitcher holds two modes, group/subgroup spinners and
 * free-text search, and the search button, the search key and back switch between them. Spinner
 * selection runs as a chain: choosing a group loads its subgroup cursor, rebuilding the subgroup
 * spinner selects a subgroup, and that selection reloads the article list. Remembered spinner
 * positions sit in static AppUtils fields, so they carry over to later instances in the same
 * process.
 */
package de.bravonor.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.ArticleCursorAdapter;

import app.model.BaseActivity3;
import app.model.SelectionListener;

import app.data.SqliteBackupHelper;

import state.AppState;

/**
 * Activity um Artikel zu suchen auf dem Smartphone
 */
public class ArtikelSearch extends BaseActivity3 implements SelectionListener {
	private static final String logTag = ArtikelSearch.class.getSimpleName() + ",";

	private SqliteBackupHelper dbHelper = null;
	private ListView listView = null;
	private Cursor resultCursor;
	private ArticleCursorAdapter resultAdapter = null;
	private AutoCompleteTextView searchText = null;
	private ViewSwitcher toggleSwitcher;
	private TextView searchButton;
	/**
	 * Written by the group spinner listener and read by updateSubGroupSpinner, so it must be
	 * replaced before that method runs.
	 */
	private Cursor subGroupCursor;
	private TextView filterCountView = null;
	private Integer lastQueryId = 0;
	private Spinner subGroupSpinner = null;
	private SimpleCursorAdapter subGroupAdapter = null;
	/**
	 * Zero, the start value, means no group, and getArtikelCursor then drops the group and
	 * subgroup condition.
	 */
	private int groupId = 0;
	private int subGroupId = 0;
	private Context appContext;

	/**
	 * Checks isClosed first, so calling this repeatedly, as the group listener and
	 * loadSubGroupCursor both do, is harmless.
	 */
	private void closeCursors() {

		if ((subGroupCursor != null) && (!subGroupCursor.isClosed())) {
			Log.i("bau-mobil", logTag + " Close Cursor" + subGroupCursor.toString());
			subGroupCursor.close();
		}
		if ((resultCursor != null) && (!resultCursor.isClosed())) {
			resultCursor.close();
		}
	}

	/**
	 * Closes cursors that are still open at garbage collection.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeCursors();
		super.finalize();
	}

	/**
	 * Returns true for every action, so the editor consumes them all, but only the search and done
	 * keys hide the keyboard and run the text filter.
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			boolean processed = true;
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
				try {
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					applyFilter(searchText.getText().toString());
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + ex.getLocalizedMessage());
				}
			}
			return processed;
		}

	};

	/**
	 * init search-Field on UI
	 */
	private void initSearchField() {
		searchText = (AutoCompleteTextView) findViewById(R.id.artikel_searchtxt);
		searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchText.setOnEditorActionListener(editorActionListener);
		// Makes the keyboard show a search key, which editorActionListener handles.
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Load the list Cursor
	 */
	private void applyFilter(String filterValue) {

		try {
			// The old result cursor is closed before it is replaced, so repeated filtering does
			// not leave cursors open.
			if ((this.resultCursor != null) && (!this.resultCursor.isClosed())) {
				this.resultCursor.close();
			}
			// Null selects the group/subgroup query. An empty string takes the text branch with
			// LIKE '%%', which matches every article whose Bezeichnung is not null.
			if ((filterValue == null) || (filterValue.length() < 0)) {
				this.resultCursor = getArtikelCursor(null, this.groupId, this.subGroupId, 1);
			} else {
				this.resultCursor = getArtikelCursor(filterValue, this.groupId, this.subGroupId, 1);
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "SetDataAdapter:");
		}

		// Update count info
		updateFilterCount();

		// readjust the list on UI
		final int[] to = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
		final String[] from = new String[] { "Bezeichnung", "Artikelnr" };

		// A new adapter is built on every call. The filter text is passed along, and this activity
		// registers as listener so the adapter can report a chosen article through onItemSelected.
		resultAdapter = new ArticleCursorAdapter(this.getApplicationContext(), R.layout.artikel_bezeichnungfirst_item,
				resultCursor, from, to, filterValue);
		resultAdapter.addListener(this);
		setListAdapter(resultAdapter);

	}

	/**
	 * Create and initial group Cursor
	 */
	private Cursor loadGroupCursor() {

		try {
			// Column order matters: ListItem is index 0 and _id is index 1, and the group spinner
			// listener reads the ID with getInt(1). CursorAdapter requires the "_id" alias. Any
			// exception yields null.
			final Cursor groupCursor = dbHelper
					.getReadableDatabase()
					.rawQuery(
							"SELECT Bezeichnung AS ListItem,"
									+ " ID_ArtikelGruppe as _id From Artikelgruppen order by Bezeichnung COLLATE NOCASE", null);
			return groupCursor;
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}
		return null;
	}

	/**
	 * Initialisiere die Artikelgruppen Auswahlbox
	 */
	private SimpleCursorAdapter createGroupAdapter() {
		final String[] from = new String[] { "ListItem" };
		final int[] to = new int[] { R.id.text1 };
		SimpleCursorAdapter adapter = null;
		try {

			final Cursor groupCursor;
			// When the server version compares at or above 1.8.531, groups come from AppState's
			// database. Otherwise they come from the local raw query. A null cursor throws here
			// and the method returns null.
			if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
				groupCursor = AppState.getDatabase().getArtikelGruppenCursor(1);
			} else {
				groupCursor = loadGroupCursor();
			}

			final int maxItems = groupCursor.getCount();

			adapter = new SimpleCursorAdapter(appContext, R.layout.bau_mobil_spinner_item,
					groupCursor, from, to);
			adapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}
		return adapter;
	}

	/**
	 * load subgroup filter cursor
	 */
	private Cursor loadSubGroupCursor(int groupID) {

		try {
			// Closes the current subgroup and result cursors before the query, so the previous
			// subgroup cursor is gone before its replacement is assigned.
			closeCursors();
			final String params[] = { String.valueOf(groupID) };
			final Cursor subGruupCurs = dbHelper
					.getReadableDatabase()
					.rawQuery(
							"SELECT Bezeichnung AS ListItem,"
									+ " ID_ArtikelUnterGruppe as _id From ArtikelUntergruppen WHERE ID_ArtikelGruppe=? order by Bezeichnung COLLATE NOCASE ",
							params);
			return subGruupCurs;
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}
		return null;
	}

	/**
	 * Aktualisiere die Info, wieviel Suchergebnisse zu finden sind
	 */
	private void updateFilterCount() {
		// Inserts the row count of the current result cursor into the label format string.
		filterCountView.setText(String.format(getResources().getString(R.string.label_FilterCount),
				String.valueOf(resultCursor.getCount())));
	}

	/**
	 * Update Subgroup Auswahlbox
	 */
	private void updateSubGroupSpinner() {
		final String[] from = new String[] { "ListItem" };

		try {
			final int[] to = new int[] { R.id.text1 };

			final Cursor uberCursor;
			if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
				uberCursor = AppState.getDatabase().getArtikelGruppenCursor(1);
			} else {
				uberCursor = loadGroupCursor();
			}

			final int uberCount = uberCursor.getCount();

			// Built on the subGroupCursor field that the group listener has just assigned.
			subGroupAdapter = new SimpleCursorAdapter(appContext, R.layout.bau_mobil_spinner_item, subGroupCursor, from, to);
			subGroupAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
			subGroupSpinner.setAdapter(subGroupAdapter);

			try {
				// Restores the remembered subgroup position. The spinner's listener then sets
				// subGroupId and reloads the article list.
				subGroupSpinner.setSelection(AppUtils.retryCount);
			} catch (Exception ex) {
				Log.e("bau-mobil", logTag + ex.getMessage());
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}

	}

	/**
	 * Switch searchmode from group to input mode
	 */
	private void toggleSearchMode() {

		final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Assumes the switcher holds two children. Anything other than the spinner layout means
		// text mode is showing, so showPrevious returns to the spinners.
		if (toggleSwitcher.getCurrentView().getId() != R.id.Spinnerlayout) {

			// show Spinner layout
			toggleSwitcher.showPrevious();

			// change btn
			searchButton.setText(R.string.btn_suchen);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lupe_icon, 0, 0);
			mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			// Reloads by the current group and subgroup, because the spinners are visible again.
			applyFilter(null);
		} else {
			// show search layout
			toggleSwitcher.showNext();

			// change btn
			searchButton.setText(R.string.btn_gruppe);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.editbox_icon, 0, 0);
			// load the list
			applyFilter("XYXSEWQSDF");
		}

		// Runs in both directions, so each mode starts with an empty, focused text field.
		searchText.setText("");

		// Get focus
		searchText.setFocusableInTouchMode(true);
		searchText.requestFocus();

	}

	/**
	 * 
	 * --- OVERRIDE STUFF
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_artikel_list);

		// The same helper serves every raw query in this activity.
		this.dbHelper = AppState.getDatabase().getDatabase();

		listView = getListView();
		listView.setItemsCanFocus(true);

		// var Switcher
		toggleSwitcher = (ViewSwitcher) findViewById(R.id.searchSwitcher);

		// Init the suchfield
		initSearchField();
		lastQueryId = 0;

		// like resultcount
		filterCountView = (TextView) findViewById(R.id.FilterCount);

		appContext = getApplicationContext();
		final Button btnFilter = (Button) findViewById(R.id.artikel_filter_btn);
		// Applies whatever text is in the field. An empty field matches all articles, as traced in
		// applyFilter. Failures while hiding the keyboard are ignored.
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter(searchText.getText().toString());
				try {
					final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				} catch (Exception e) {
				}
			}
		});

		final Spinner spinner = (Spinner) findViewById(R.id.artikel_gruppen_spinner);
		subGroupSpinner = (Spinner) findViewById(R.id.artikel_untergruppen_spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				try {
					final Cursor curs = (Cursor) parentView.getItemAtPosition(position);

					// Reset the subgroup selection when the group changes
					if (AppUtils.pendingSync != position) {
						AppUtils.pendingSync = position;
						AppUtils.retryCount = 0;
					}

					// Column 1 is the _id of the group row, as in loadGroupCursor's column order.
					groupId = curs.getInt(1);

					// Also closes the result cursor, which stays closed until the subgroup
					// selection calls applyFilter again.
					closeCursors();
					if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
						subGroupCursor = AppState.getDatabase().getArtikelUntergruppenCursor(groupId, 1);
					} else {
						subGroupCursor = loadSubGroupCursor(groupId);
					}

					updateSubGroupSpinner();
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + "ArtikelGruppenSpinner:" + ex.getMessage());
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		subGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

				try {
					final android.database.sqlite.SQLiteCursor curs = (android.database.sqlite.SQLiteCursor) parentView
							.getItemAtPosition(position);

					// Remembered so that updateSubGroupSpinner can select it again after the next
					// rebuild.
					AppUtils.retryCount = position;
					subGroupId = curs.getInt(1);

					applyFilter(null);
				} catch (Exception ex) {
					Log.e("bau-mobil", logTag + "ArtikelGruppenSpinner:" + ex.getMessage());
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}
		});

		try {
			spinner.setAdapter(createGroupAdapter());
			// Restores the last group position and starts the group, subgroup and article loading
			// chain.
			spinner.setSelection(AppUtils.pendingSync);
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
		}

		final TextView backBtn = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		backBtn.setOnClickListener(clickListener);

		searchButton = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
		searchButton.setOnClickListener(clickListener);
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(final View v) {

			final int viewId = v.getId();
			AppUtils.vibrate2(v.getContext());

			switch (viewId) {
			case R.id.MENU_BACK_BUTTON:
				setResult(RESULT_CANCELED, getIntent());
				finish();
				break;

			case R.id.MENU_SEARCH_BUTTON:
				toggleSearchMode();
				break;
			}

		}
	};

	@Override
	public void onBackPressed() {

		// In spinner mode, back switches to text mode. Only in text mode does it cancel and close
		// the activity.
		if (toggleSwitcher.getCurrentView().getId() == R.id.Spinnerlayout) {
			toggleSearchMode();
		} else {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// Column 0 is ID_Artikel, aliased as _id in getArtikelCursor.
			final Integer secondActiveInvoiceID = ((android.database.sqlite.SQLiteCursor) getListAdapter().getItem(position))
					.getInt(0);
			final Intent sendIntent = getIntent();
			sendIntent.putExtra("ID", secondActiveInvoiceID);
			setResult(RESULT_OK, sendIntent);
			finish();
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "onListItemClick ex:\n\r" + ex.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		toggleSearchMode();
		// Returning false keeps the system search UI from opening, so the search key only toggles
		// the mode.
		return false;
	}

	/*
	 * Query the articles by search text or by group and subgroup
	 */
	public Cursor getArtikelCursor(String DesiredText, int geraeteID, int untergruppenID, int avaiableFor) {
		try {
			// ID_Artikel is aliased to _id because the list adapter needs that column name. On
			// server versions at or above 1.8.531, each branch adds the condition (VerfuegbarFuer
			// & 1)==1. Any exception yields null.
			String query = "SELECT ID_Artikel as _id, Bezeichnung, Artikelnr, extendedArtikelNummer FROM Artikel ";
			String[] queryString = null;
			if (DesiredText == null) {
				// Example: group 5 with subgroup 12 gives "WHERE ID_ArtikelGruppe =? AND
				// ID_ArtikelUnterGruppe=?" with arguments {"5","12"}. A group of 0 lists all
				// articles, subject only to the availability condition.
				if (geraeteID > 0) {
					query += "WHERE ID_ArtikelGruppe =? AND ID_ArtikelUnterGruppe=? ";
					queryString = new String[] { String.valueOf(geraeteID), String.valueOf(untergruppenID) };
					if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
						query += " AND (VerfuegbarFuer &" + String.valueOf(1) + ")=="
								+ String.valueOf(1);
					}
				} else {
					if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
						query += " WHERE (VerfuegbarFuer &" + String.valueOf(1) + ")=="
								+ String.valueOf(1);
					}

				}
			} else {
				// Example: text "rohr" gives "WHERE Bezeichnung like ?" with the argument
				// "%rohr%". The pattern is a substring match that ignores case only for ASCII
				// letters.
				query += "WHERE Bezeichnung like ?";
				if (AppState.getSettings().compareServerVersion("1.8.531") >= 0) {
					query += " AND (VerfuegbarFuer &" + String.valueOf(1) + ")==" + String.valueOf(1);
				}
				queryString = new String[] { "%" + DesiredText + "%" };
			}

			// Add sort
			query += " order by Bezeichnung COLLATE NOCASE";
			// queryString stays null when there are no placeholders, which is the no-group case.
			return dbHelper.getReadableDatabase().rawQuery(query, queryString);
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + "getArtikelCursor ex:\n\r" + ex.toString());
		}
		return null;
	}

	@Override
	public void onItemSelected(Integer selectedKey, boolean paramBoolean, Object selectedVinCodeObj) {
		final Integer selectedArtikelID = (Integer) selectedVinCodeObj;
		// Only IDs above zero close the activity with a result. A null object would throw while
		// unboxing.
		if (selectedArtikelID > 0) {
			getIntent().putExtra("ID", selectedArtikelID);
			setResult(RESULT_OK, getIntent());
			finish();
		}
	}

}
