/*
 * Lets the user choose Leistungsarten from either a flat, searchable list or a grouped tree, and a
 * ViewSwitcher toggles between the two. selectedIds is the shared selection state. When the
 * launching intent carries "SELECTEDLEISTUNG", check-item layouts are used and adapter callbacks
 * arrive in onResult, which replaces the list and refreshes the count label. Without it, plain
 * layouts and a do-nothing item listener are used. An optional "ID_BAU" limits the unfiltered list
 * to the Leistungsarten the database links to that id, when it has any. OK returns the selection
 * in the intent with RESULT_OK; back returns RESULT_CANCELED. Selection and bauId survive
 * recreation through the instance state.
 */
package de.bravonor.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import state.AppState;

import app.adapter.CheckableTreeAdapter;
import app.adapter.SelectableCursorAdapter;

import java.util.ArrayList;

import app.model.BaseActivity;
import app.model.SelectionListener;
import app.model.ResultCallback;

/**
 * Displays all LeistungsArten and allows for selection
 * 
 */

public class SearchLeistungsarten extends BaseActivity implements ResultCallback {

	private ListView listView = null;
	private ExpandableListView groupListView = null;
	private SelectableCursorAdapter leistungsartAdapter = null;
	private CheckableTreeAdapter groupAdapter = null;
	private Cursor leistungsartCursor = null;
	private Cursor groupCursor = null;
	private ViewSwitcher viewSwitcher = null;
	private ArrayList<Integer> selectedIds = null;
	private LinearLayout searchLayout = null;
	private EditText searchEdit = null;
	private TextView filterCountView = null;
	private TextView switchButton = null;
	private TextView titleView = null;
	private int bauId = 0;

	private Bundle savedState = null;

	/**
	 * Given to the adapters when there is no selection list, so item taps are heard but ignored.
	 */
	SelectionListener noOpCallback = new SelectionListener() {

		@Override
		public void onItemSelected(Integer id, boolean checked, Object value) {
		}
	};

	private void loadLeistungsartenList(String name) {
		// Brings the flat list forward if the tree is currently shown.
		if (viewSwitcher.getCurrentView().getId() != R.id.LeistungsartenlistView)
			viewSwitcher.showPrevious();

		titleView.setText(R.string.title_leistungsartensearch);
		// The previous cursor is closed before it is replaced.
		if (this.leistungsartCursor != null) {
			if (!this.leistungsartCursor.isClosed())
				this.leistungsartCursor.close();
		}

		// Non-empty text searches. Otherwise the list shows the bauId Leistungsarten when any
		// exist, else all of them, and the title changes only in the bauId case.
		if (name != null && name.length() > 0) {
			leistungsartCursor = AppState.getDatabase().searchLeistungsarten(name,
					getSelection());
		} else {
			
			if (AppState.getDatabase().hasBauvorhabenLeistungsarten(bauId)){
				titleView.setText(R.string.title_leistungsartensearchBauvorhaben);
				leistungsartCursor =  AppState.getDatabase().getBauvorhabenLeistungsarten(bauId,getSelection());
			}else
				leistungsartCursor = AppState.getDatabase().getAllLeistungsarten();
			
			
		}

		updateFilterCount();

		int[] to = new int[] { R.id.list_Bezeichnung, R.id.list_Nummer };
		String[] from = new String[] { "Bezeichnung", "_id",
				"LeistungsArtNr" };

		// Selection mode and the sort setting together pick one of four layouts. For example, a
		// non-null selection with sort-by-number off gives
		// leistungsart_bezeichnungfirst_check_item.
		int list_item_resourceID = this.selectedIds != null ? AppState.getSettings()
				.isSortByNumber() ? R.layout.leistungsart_check_item
				: R.layout.leistungsart_bezeichnungfirst_check_item
				: AppState.getSettings().isSortByNumber() ? R.layout.leistungsart_item
						: R.layout.leistungsart_bezeichnungfirst_item;

		leistungsartAdapter = new SelectableCursorAdapter(
				getApplicationContext(), list_item_resourceID,
				leistungsartCursor, from, to, selectedIds, name);

		if (selectedIds == null){
			leistungsartAdapter.addItemListener(noOpCallback);

		}
		
		// Selection changes come back to onResult.
		leistungsartAdapter.addSelectionListener(this);
		listView.setAdapter(leistungsartAdapter);

	}

	private void loadGroupList() {

		if (viewSwitcher.getCurrentView().getId() != R.id.LeistungsartenTreelistView)
			viewSwitcher.showNext();

		titleView.setText(R.string.title_leistungsartensearch);
		
		// As in the flat list, the old group cursor is closed before it is reassigned.
		if (groupCursor != null) {
			if (!groupCursor.isClosed())
				groupCursor.close();
		}

		groupCursor = AppState.getDatabase().getLeistungsartGroups(true);
		int[] group_item_to = new int[] { R.id.grouplisttext };
		String[] group_item_from = new String[] { "Bezeichnung" };
		int[] to = new int[] { R.id.list_Bezeichnung, R.id.list_Nummer };
		String[] from = new String[] { "Bezeichnung", "LeistungsArtNr" };

		int list_item_resourceID = this.selectedIds != null ? AppState.getSettings()
				.isSortByNumber() ? R.layout.leistungsart_check_item
				: R.layout.leistungsart_bezeichnungfirst_check_item
				: AppState.getSettings().isSortByNumber() ? R.layout.leistungsart_item
						: R.layout.leistungsart_bezeichnungfirst_item;

		groupAdapter = new CheckableTreeAdapter(
				getApplicationContext(), groupCursor,
				R.layout.group_expandable_small_list_item, group_item_from,
				group_item_to, list_item_resourceID, from, to, selectedIds);

		if (selectedIds == null)
			groupAdapter.addListener(noOpCallback);
		// Checked-item changes in the tree also arrive in onResult.
		groupAdapter.addChangeListener(this);
		
		groupListView.setAdapter(groupAdapter);

	}

	private void updateFilterCount() {

		// Shows the number of selected ids via the formatted label, or nothing when not in
		// selection mode.
		if (this.selectedIds != null) {
			String filterCount = String.format(getResources().getString(
					R.string.label_FilterCount), String

			.valueOf(selectedIds.size()));
			filterCountView.setText(filterCount);
		} else
			filterCountView.setText("");

	}

	private void saveSelection(ArrayList<Integer> list) {

		// Writing the list onto the launching intent makes it the extra returned by setResult.
		selectedIds = list;
		Intent intent = getIntent();
		intent.putIntegerArrayListExtra("SELECTEDLEISTUNG", list);
	}

	private void toggleSearchBar() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Opening clears the text, focuses the field and shows the keyboard. Closing hides the
		// keyboard and reloads the unfiltered list.
		if (searchLayout.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
			searchEdit.setText("");
			searchEdit.setFocusableInTouchMode(true);
			searchEdit.requestFocus();
			imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);

		} else {
			searchLayout.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			loadLeistungsartenList(null); // reload complete list

		}
	}

	private void toggleListMode() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		}

		// The switch button label names the mode the next tap will switch to.
		if (viewSwitcher.getCurrentView().getId() == R.id.LeistungsartenlistView) {
			loadGroupList();
			switchButton.setText(R.string.btn_list);
			switchButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.list_icon), null, null);
		} else {
			loadLeistungsartenList(null); // reload complete list
			switchButton.setText(R.string.btn_gruppe);

			switchButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.editbox_icon), null, null);
		}
	}

	@Override
	public void onBackPressed() {

		setResult(Activity.RESULT_CANCELED, getIntent());
		super.onBackPressed();
	}

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.leistungarten_bas_list);

		// On first launch the selection and ID_BAU come from the intent. After recreation they
		// come from the saved state.
		if (savedInstanceState == null) {
			
			savedState = new Bundle();
			Intent intent = getIntent();
			selectedIds = intent.getIntegerArrayListExtra("SELECTEDLEISTUNG");
			if (intent.hasExtra("ID_BAU"))
				bauId =intent.getExtras().getInt("ID_BAU");

			savedState.putIntegerArrayList("SELECTEDLEISTUNG", selectedIds);
			savedState.putInt("ID_BAU", bauId);

		} else {
			savedState = savedInstanceState;
			// An empty selection is not saved, so after recreation selectedIds is null rather than
			// empty, and plain layouts follow.
			selectedIds = savedState.getIntegerArrayList("SELECTEDLEISTUNG");
			bauId = savedState.getInt("ID_BAU");
		}

		this.listView = (ListView) findViewById(R.id.LeistungsartenlistView);

		this.groupListView = (ExpandableListView) findViewById(R.id.LeistungsartenTreelistView);
		this.searchLayout = (LinearLayout) findViewById(R.id.searchlayout);
		this.searchLayout.setVisibility(View.GONE);
		this.searchEdit = (EditText) findViewById(R.id.edit_searchtxt);
		this.searchEdit
				.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.searchEdit.setHint(R.string.searchlabel_Leistungsart);

		this.filterCountView = (TextView) findViewById(R.id.FilterCount);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.ListViewSwitcher);
		viewSwitcher.setAnimateFirstView(false);

		Button searchbtn = (Button) findViewById(R.id.edit_filter_btn);
		searchbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadLeistungsartenList(searchEdit.getText().toString());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

			}
		});

		final TextView back_Button = (TextView) findViewById(R.id.MENU_BACK_BUTTON);
		back_Button.setOnClickListener(clickListener);

		final TextView ok_Button = (TextView) findViewById(R.id.MENU_OK_BUTTON);
		ok_Button.setOnClickListener(clickListener);

		switchButton = (TextView) findViewById(R.id.MENU_SWITCH_BUTTON);

		switchButton.setOnClickListener(clickListener);

		final TextView search_Button = (TextView) findViewById(R.id.MENU_SEARCH_BUTTON);
		search_Button.setOnClickListener(clickListener);

		titleView = (TextView) findViewById(R.id.Leistungsarten_Title);
		updateFilterCount();
		
		// When the database reports Leistungsarten for this bauId, the screen starts on that flat
		// list. Otherwise it opens in group mode.
		if (AppState.getDatabase().hasBauvorhabenLeistungsarten(bauId)){
			loadLeistungsartenList(null);
			titleView.setText(R.string.title_leistungsartensearchBauvorhaben);
			switchButton.setText(R.string.btn_gruppe);
			switchButton.setCompoundDrawablesWithIntrinsicBounds(
					null,
					getResources().getDrawable(
							R.drawable.editbox_icon), null, null);
			
		}else
			loadGroupList();
	    
		// searchLayout was set GONE above, so this call opens the search bar and keyboard at
		// start.
		toggleSearchBar();
	}

	@Override
	protected void onPause() {

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard so it does not stay open after leaving.
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

		super.onPause();

	}

	@Override
	public boolean onSearchRequested() {

		toggleSearchBar();
		// Only toggles the in-page bar; returning false reports that no system search was started.
		return false;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedIds != null && selectedIds.size() > 0)
			outState.putIntegerArrayList("SELECTEDLEISTUNG", selectedIds);
		outState.putInt("ID_BAU",bauId);
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Every menu tap vibrates first.
			AppUtils.vibrate2(v.getContext());
			switch (id) {
			case R.id.MENU_BACK_BUTTON:
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				break;

			case R.id.MENU_OK_BUTTON:
				// With a null or empty selection, OK does nothing and the screen stays open.
				if (getSelection() != null && getSelection().size() > 0) {
					saveSelection(getSelection());
					setResult(Activity.RESULT_OK, getIntent());
					finish();
				}
				break;

			case R.id.MENU_SEARCH_BUTTON:
				toggleSearchBar();
				break;

			case R.id.MENU_SWITCH_BUTTON:
				toggleListMode();
				break;
			}

		}
	};

	public ArrayList<Integer> getSelection() {
		// Returns the live list rather than a copy.
		return selectedIds;
	}

	@Override
	public void onResult(Object arg) {
		// The adapters pass the current list of selected ids, and it replaces the local one.
		selectedIds = (ArrayList<Integer>) arg;
		updateFilterCount();
	}

}
