/*
 * Shows a list of articles for an order and lets the user filter it either by a text search or by
 * group and subgroup spinners, which share one ViewSwitcher. onCreate makes sure AppState holds an
 * order, wires the buttons and runs a first load. Every load goes from loadArticles to
 * queryArticles and updateFilterCount, and ends in a new ArticleCursorAdapter. groupId and
 * subgroupId are shared fields that the spinner listeners write and queryArticles reads. The
 * chosen spinner positions are kept in the static fields AppUtils.pendingSync and
 * AppUtils.retryCount, so they survive each switch between the two views. Picking an article in
 * the adapter calls back into onItemSelected, which opens the article screen.
 */
package de.bravonor.materialerfassung;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.adapter.ArticleCursorAdapter;

import app.model.SelectionListener;

import app.data.SqliteBackupHelper;

import app.model2.OrderRecord;

import state.AppState;

/**
 * Implements SelectionListener so that ArticleCursorAdapter, registered through addListener in
 * loadArticles, can report a chosen article to onItemSelected.
 */
public class BestellungErfassen extends AppCompatActivity implements SelectionListener {

	private static final String	LOG_PREFIX	= BestellungErfassen.class.getSimpleName() + ",";

	/**
	 * Taken from AppState in onCreate before the first load; queryArticles reads through it, and
	 * if it is missing the failure is caught and null is returned.
	 */
	private SqliteBackupHelper	dbHelper	= null;

	private ListView					bestellungList				= null;
	private ArticleCursorAdapter		resultAdapter				= null;
	private AutoCompleteTextView		searchText					= null;
	private TextView				filterCountView				= null;
	private TextView				emptyView					= null;
	/**
	 * Both cursors are owned by this activity: each is closed before a new one is assigned, and
	 * closeCursors closes whichever is still open.
	 */
	private Cursor				subgroupCursor;
	private Cursor				articleCursor;
	private Integer						selectedId					= 0;
	private Spinner				subgroupSpinner				= null;
	private SimpleCursorAdapter			subgroupAdapter				= null;
	private ViewSwitcher		searchSwitcher;
	private TextView			searchButton;
	/**
	 * A value of 0 means no group filter: queryArticles adds the group and subgroup condition only
	 * when grpID is greater than 0 and no search string is given.
	 */
	private int					groupId = 0;
	private int					subgroupId = 0;
	private Bundle	savedState;
	private Context appContext;

	/*
	 * Create a new order if there is none or the current one has a non-zero count
	 */
	private void initSession() {
		// Keeps an existing order only when its count is 0. A null order or an order with any
		// other count, for example 3, is replaced by a new OrderRecord.
		if (AppState.order != null) {
			if (AppState.order.count == 0) {
				return;
			}
		}

		int maxItems = AppState.getDatabase().getOpenOrderId();
		// A positive value from getOpenOrderId goes to the OrderRecord constructor; zero or a
		// negative value selects the no-argument constructor instead.
		if (maxItems > 0) {
			AppState.order = new OrderRecord(maxItems);
		} else {
			AppState.order = new OrderRecord();
		}
	}

	private void closeCursors() {

		if (subgroupCursor != null && !subgroupCursor.isClosed()) {
			Log.i("bau-mobil", LOG_PREFIX + " Close Cursor" + subgroupCursor.toString());
			subgroupCursor.close();
		}

		if (articleCursor != null && !articleCursor.isClosed()) {
			articleCursor.close();
		}

	}

	/*
	 * Toggle between the group spinners and the search field
	 */
	private void toggleSearchView(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A ViewSwitcher holds at most two children, so showPrevious and showNext each swap the
		// shown view. When the current child is not Spinnerlayout, the spinners are brought back
		// and the button offers search again.
		View sw = searchSwitcher.getCurrentView();
		if(sw.getId() != R.id.Spinnerlayout) {
			searchSwitcher.showPrevious();
			searchButton.setText(R.string.btn_suchen);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lupe_icon, 0, 0);
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			searchText.requestFocus();

			Spinner groupSpinner = (Spinner) findViewById(R.id.artikel_gruppen_spinner);
			subgroupSpinner = (Spinner) findViewById(R.id.artikel_untergruppen_spinner);
			// The listeners and the group adapter are set up again each time the spinner view is
			// shown.
			groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						Cursor clickedItem = (Cursor) parent.getItemAtPosition(position);
						// When a different group is picked, its position is stored and the
						// subgroup position is reset to 0, so the new group starts at its first
						// subgroup. Picking the same group again keeps the stored subgroup
						// position.
						if (AppUtils.pendingSync != position) {
							AppUtils.pendingSync = position;
							AppUtils.retryCount = 0;
						}
						// Column index 1 of the group cursor is read as the group id. The old
						// subgroup cursor is closed before it is replaced.
						groupId = clickedItem.getInt(1);
						if (subgroupCursor != null && !subgroupCursor.isClosed()) {
							subgroupCursor.close();
						}
						subgroupCursor = AppState.getDatabase().getArtikelUntergruppenCursor(groupId, 2);
						setupSubgroupSpinner();

					} catch (Exception e) {
						Log.e("bau-mobil", LOG_PREFIX + "ArtikelGruppenSpinner:" + e.getMessage());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			subgroupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					try {
						SQLiteCursor clickedItem = (SQLiteCursor) parent.getItemAtPosition(position);
						// The subgroup position is stored for setupSubgroupSpinner. Passing null
						// to loadArticles sends the query down the group-filter path.
						AppUtils.retryCount = position;
						subgroupId = clickedItem.getInt(1);
						loadArticles(null);

					} catch (Exception e) {
						Log.e("bau-mobil", LOG_PREFIX + "ArtikelGruppenSpinner:" + e.getMessage());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			try {

				groupSpinner.setAdapter(createGroupAdapter());
				// Restores the last group position; the resulting selection event builds the
				// subgroup spinner, which in turn loads the articles.
				groupSpinner.setSelection(AppUtils.pendingSync);

			} catch (Exception e) {
				Log.e("bau-mobil", LOG_PREFIX + e.getMessage());
			}

		}
		else {
			searchSwitcher.showNext();
			searchButton.setText(R.string.btn_gruppe);
			searchButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.editbox_icon, 0, 0);
            // The group filters are cleared when switching to search. A load with "" then matches
            // every article whose Bezeichnung is LIKE '%%' and that passes the availability mask.
            groupId = 0;
            subgroupId = 0;
			loadArticles("");

		}

		// Both branches end by clearing the search text and giving it focus.
		searchText.setText("");
		searchText.setFocusableInTouchMode(true);
		searchText.requestFocus();
	}

	/*
	 * Callback from Suchfeld on userinput to trigger a new search
	 */
	final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search and done actions start a load. The method returns true for every
			// action, so all editor actions are consumed here.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					loadArticles(searchText.getText().toString());

				} catch (Exception e) {
					Log.e("bau-mobil", LOG_PREFIX + e.getLocalizedMessage());
				}

			}
			return true;
		}
	};

	/*
	 * Set up the article search field
	 */
	private void setupSearchField(){

		searchText = (AutoCompleteTextView) findViewById(R.id.artikel_searchtxt);
		searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // no suggestions
		searchText.setOnEditorActionListener(editorActionListener);
		searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// This call replaces the options set on the line above, so the keyboard shows the search
		// action; the listener still accepts both actions.
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setText("");
		searchText.setFocusableInTouchMode(true);
		searchText.requestFocus();
	}

	/*
	 * Refresh articlelist the user input an article search
	 */
	private void loadArticles(String searchString) {

		try {
			if (articleCursor != null && !articleCursor.isClosed()) {
				articleCursor.close();
			}
			// A string of any length, even an empty one, takes the text-search path. Only null
			// takes the group and subgroup path.
			if (searchString != null && searchString.length() >= 0) {
				articleCursor = queryArticles(searchString, groupId,	subgroupId, 2);
			} else {
				articleCursor = queryArticles(null, groupId,subgroupId, 2);
			}

		} catch (Exception e) {
			Log.e("bau-mobil", LOG_PREFIX + "SetDataAdapter:");
		}

		updateFilterCount();

		final int[] to = new int[] { R.id.geraet_list_Bezeichnung, R.id.geraet_list_Nummer };
		final String[] from = new String[] { "Bezeichnung", "Artikelnr", "extendedArtikelNummer" };
		// The adapter receives the search string along with three source columns and two target
		// views. Because a new adapter is built on every load, this activity is registered again
		// on each new adapter.
		resultAdapter = new ArticleCursorAdapter(getApplicationContext(),	R.layout.bestellung_artikel_bezeichnungfirst, articleCursor, from, to, searchString);
		bestellungList.setAdapter(resultAdapter);
		resultAdapter.notifyDataSetChanged();
		resultAdapter.addListener(this);
	}

	/*
	 * Feed Spinner with GroupsCursor
	 */
	private SimpleCursorAdapter createGroupAdapter() {

		String[] from = new String[] { "ListItem" };
		int[] to = new int[] { R.id.text1 };
		AppState.getDatabase().getArtikelGruppenCursor(2).getCount();

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(appContext,
				R.layout.bau_mobil_spinner_item,
				AppState.getDatabase().getArtikelGruppenCursor(2), from, to);
		adapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
		return adapter;
	}

	/*
	 * Show the Records Count changes
	 */
	private void updateFilterCount() {
		// Writes the row count into the label_FilterCount format string. A count of 0 shows
		// emptyView, and any other count hides it.
		filterCountView.setText(String.format(getResources().getString(R.string.label_FilterCount), String.valueOf(articleCursor.getCount())));
		if(articleCursor.getCount()==0){
			emptyView.setVisibility(View.VISIBLE);
		}
		else{ // hide emptyview
			emptyView.setVisibility(View.GONE);
		}

	}

	/*
	 * Feed Spinner with SubgroupCursor
	 */
	private void setupSubgroupSpinner() {
		String[] from = new String[] { "ListItem" };
		int[] to = new int[] { R.id.text1 };
		AppState.getDatabase().getArtikelGruppenCursor(2).getCount();
		// Uses subgroupCursor, which the group listener must have opened just before this call.
		subgroupAdapter = new SimpleCursorAdapter(appContext,
				R.layout.bau_mobil_spinner_item, subgroupCursor, from, to);
		subgroupAdapter.setDropDownViewResource(R.layout.bau_mobil_spinner_dropdown_item);
		subgroupSpinner.setAdapter(subgroupAdapter);
		try {
			// Restores the stored subgroup position; if that position fails, the exception is
			// swallowed and the default selection stays.
			subgroupSpinner.setSelection(AppUtils.retryCount);
		} catch (Exception e) {
		}
	}

	/*
	 * Cursor for Articlesquery
	 *
	 * @param article part (if available)
	 * @param group Id
	 * @param subgroupId
	 * @return cursor
	 */
	public Cursor queryArticles(String searchString, int grpID,int subgrpID,int nPrefBrowseObjects) {
		Cursor dbCursor = null;
		// Holds the group and subgroup ids as default arguments for the two placeholders of the
		// group-filter path. For example, group 5 and subgroup 0 give {"5","0"}.
		String[] selectionArgs = { String.valueOf(grpID),String.valueOf(subgrpID)  };
		try {
			String query =  "SELECT Artikel.ID_Artikel as _id, " + "Bezeichnung,Thumbnail, Artikelnr,Verfuegbar_Ab, extendedArtikelNummer " +
							"FROM Artikel " +
									"LEFT JOIN ArtikelDokuments ON ArtikelDokuments.ID_Artikel= (SELECT ID_Artikel FROM ArtikelDokuments WHERE ID_Artikel=Artikel.ID_Artikel LIMIT 1 ) ";
			if (searchString == null) {
				if (grpID > 0 ) {
					query += "WHERE ID_ArtikelGruppe =? AND ID_ArtikelUnterGruppe=? ";
					// Each of the three paths keeps only rows where the VerfuegbarFuer bitmask has
					// bit value 2 set.
					query += " AND (VerfuegbarFuer &" + String.valueOf(2) + ")==" + String.valueOf(2);
				}else
				{
					query += " WHERE (VerfuegbarFuer &" + String.valueOf(2) + ")==" + String.valueOf(2);
					// This path has no placeholders, so the arguments are set to null to match.
					selectionArgs = null;
				}
			}
			else {
				query += "WHERE Bezeichnung like ?";
				query += " AND (VerfuegbarFuer &" + String.valueOf(2) + ")==" + String.valueOf(2);
				// The search text is wrapped in wildcards and bound as the only argument. For
				// example, "Rohr" becomes "%Rohr%" and matches any Bezeichnung that contains it.
				selectionArgs = new String[] { "%" + searchString + "%" };

			}
			// Sorts by Bezeichnung without regard to case in all three paths.
			query += " order by Bezeichnung COLLATE NOCASE";

			dbCursor = dbHelper.getReadableDatabase().rawQuery(query, selectionArgs);
		} catch (Exception ex) {
			Log.e("bau-mobil", LOG_PREFIX + "getArtikelCursor ex:\n\r" + ex.toString());
			// Any failure is logged and leaves the caller with a null cursor.
			dbCursor = null;
		}
		return dbCursor;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes the cursors when the object is finalized; onDestroy adds nothing beyond the
		// superclass call.
		closeCursors();
		super.finalize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bestellung_artikel_list);

		try {
			// The database helper and the order are set up first because the load at the end of
			// this method depends on them.
			dbHelper = AppState.getDatabase().getDatabase();
			initSession();
			bestellungList = (ListView) findViewById(R.id.bestellungList);
			bestellungList.setItemsCanFocus(true);

			ActionBar actionbar = getSupportActionBar();
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.baumobilheader));
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayOptions(actionbar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

			TextView titleView = new TextView(actionbar.getThemedContext(), null, R.style.Baumobil_TextAppearance_Large);
			titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_shopping_cart_blue, 0, 0, 0);
			titleView.setText(R.string.main_Order_title);
			// Converts 12 dp into pixels for the current display and uses it as the gap between
			// the cart icon and the title.
			titleView.setCompoundDrawablePadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, actionbar.getThemedContext().getResources().getDisplayMetrics()));
			final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL | Gravity.LEFT);
			titleView.setLayoutParams(layoutParams);

			actionbar.setCustomView(titleView);
			actionbar.setDisplayShowCustomEnabled(true);

			searchSwitcher = (ViewSwitcher) findViewById(R.id.searchSwitcher);
			// Swaps the shown child once at start. From then on, toggleSearchView chooses the
			// direction by checking whether the current child is Spinnerlayout.
			searchSwitcher.showPrevious();

			setupSearchField();
			selectedId = 0;

			filterCountView = (TextView) findViewById(R.id.FilterCount);
            // appContext must be set before toggleSearchView builds the spinner adapters and
            // before any screen intents are built.
            appContext = getApplicationContext();
			Button filterbtn = (Button) findViewById(R.id.artikel_filter_btn);

			filterbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs a text search with whatever is typed, then hides the keyboard.
					loadArticles(searchText.getText().toString());
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				}
			});

			TextView backButton = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
			backButton.setOnClickListener(clickListener);

			searchButton = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
			searchButton.setOnClickListener(clickListener);

			TextView basketButton = (TextView) findViewById(R.id.MENU_BASKET_BUTTON);
			basketButton.setOnClickListener(clickListener);

			TextView histButton = (TextView) findViewById(R.id.MENU_HISTORIE_BUTTON);
			histButton.setOnClickListener(clickListener);

			// filterCountView, emptyView and bestellungList must all be found before loadArticles,
			// because updateFilterCount and setAdapter use them.
			emptyView = (TextView) findViewById(R.id.emptylist);

			if(savedInstanceState!=null) {
				// The restored ids affect only later loads that take the null-search path; the ""
				// load below takes the text path.
				groupId = savedInstanceState.getInt("SelectedArtikelGruppe");
				subgroupId = savedInstanceState.getInt("SelectedUnterGruppe");
			}

			loadArticles("");

		} catch (Exception ex) {

			Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
		}
	}

	/**
	 * One listener serves all four menu buttons, and every click vibrates first. The history and
	 * basket buttons open screens through AppUtils.buildScreenIntent with codes 606 and 602.
	 */
	final OnClickListener	clickListener	= new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = v.getId();
		    AppUtils.vibrate2(v.getContext());

			switch (i) {
				case R.id.MENU_BACK_BUTTON:
					exitAndClose();
					break;
				case R.id.MENU_SEARCH_BUTTON:
					toggleSearchView();							// toggleView
					break;
				case R.id.MENU_HISTORIE_BUTTON:	{		// Bestellungen Button
					Intent intent = AppUtils.buildScreenIntent(appContext	,606, 0);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
				break;
				case R.id.MENU_BASKET_BUTTON: {
					Intent intent = AppUtils.buildScreenIntent(appContext	,602, 0);
					// Only the basket screen is started with CLEAR_TOP.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
					}
					break;

			}
		}
	};

	public void exitAndClose() {

		// Calls isValid on the shared order, then finishes the activity.
		AppState.order.isValid();
		finish();
	}

	@Override
	public void onBackPressed() {
		try {

			View sw = searchSwitcher.getCurrentView();
			// When the search field is showing, back returns to the spinners; only from the
			// spinner view does it leave the screen.
			if (sw.getId() != R.id.Spinnerlayout) {
				toggleSearchView();
			}
			else {
				exitAndClose();
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", "onBackPressed: " + ex.getMessage());
		}
	}

	@Override
	public boolean onSearchRequested() {
		toggleSearchView();
		// Returning false means no system search UI is started; the key only switches the view.
		return false;
	}

	@Override
	protected void onResume() {

		super.onResume();

		try {
			TextView shopCounter = (TextView) findViewById(R.id.shopitems);
			// Runs on every resume, so the badge shows the order's current number of positions
			// after returning from other screens. When there are no positions, the text is
			// cleared.
			if (AppState.order.positions.size() > 0) {
				shopCounter.setText(String.valueOf(AppState.order.positions.size()));
			} else {
				shopCounter.setText(null);
			}
		} catch (Exception ex) {
			Log.e("bau-mobil", LOG_PREFIX + ex.getMessage());
		}

	}

	/*
	 * Save Instancestate
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
			// These keys are the ones onCreate reads back into groupId and subgroupId.
			outState.putInt("SelectedArtikelGruppe", groupId);
			outState.putInt("SelectedUnterGruppe", subgroupId);

		} catch (Exception e) {
			Log.e("bau-mobil", LOG_PREFIX + " onSaveInstanceState:" + e.getMessage());
		}
		return;
	}

	/*
	 * Save Instancestate on orientation change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Both orientations pass the savedState field to onSaveInstanceState, and any
				// exception is logged.
				onSaveInstanceState(savedState);

			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				onSaveInstanceState(savedState);
			}

		} catch (Exception ex) {
			Log.e("bau-mobil", LOG_PREFIX + "onConfigurationChanged:" + ex.getMessage());
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

	}

	@Override
	public void onItemSelected(Integer itemPosition, boolean isLastPosition, Object selectedItem) {
		// The selected item is cast to an Integer article id. For example, id 42 at a position
		// that is not the last opens screen 601 for article 42; an id of 0 or the last position
		// does nothing.
		Integer selectedArticle = (Integer) selectedItem;

		if(selectedArticle>0 && !isLastPosition){
			int nArticleID = selectedArticle.intValue();
			Intent intent = AppUtils.buildScreenIntent(appContext	, 601, nArticleID);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	}
}
