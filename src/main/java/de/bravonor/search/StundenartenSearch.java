/*
 * Lists the Stundenarten rows from the database in a single-choice list. The tapped row's first
 * column goes back as a String "ID" extra with RESULT_OK.
 */
package de.bravonor.search;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.bravonor.baumobil.R;

import state.AppState;

import app.model.BaseActivity3;

public class StundenartenSearch extends BaseActivity3 {

	private static final String logTag = StundenartenSearch.class.getSimpleName() + ",";
	/**
	 * Both fields hold the same ListView returned by getListView.
	 */
	private ListView focusableListView = null;
	private ListView cachedListView = null;

	private void populateList() {

		SimpleCursorAdapter adapter = null;
		// Any failure while querying or binding is only logged, and the list stays empty.
		try {

			Cursor cursor = AppState.getDatabase().getStundenarten();
			int[] to = new int[] { R.id.stundenart_bezeichnung,
					R.id.stundenart_beschreibung };
			String[] from = new String[] { "Bezeichnung", "Beschreibung" };

			// create the adapter using the cursor pointing to the desired data
			// as well as the layout information
			adapter = new SimpleCursorAdapter(getApplicationContext(),
					R.layout.search_stundenart_item, cursor, from, to);
			setListAdapter(adapter);

		} catch (Exception e) {
			Log.e("bau-mobil", logTag +  "SetDataAdapter:" + e.getLocalizedMessage());
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.search_stundenart);

		focusableListView = this.getListView();
		focusableListView.setItemsCanFocus(true);
		focusableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		cachedListView = this.getListView();
		// A cache color hint of 0 makes the list's scroll cache transparent.
		cachedListView.setCacheColorHint(0);

		this.populateList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// The adapter's item is its cursor moved to the tapped row, so column 0 is read from
			// that row.
			SQLiteCursor cursor = (SQLiteCursor) this.getListAdapter().getItem(
					position);

			String selectedID = cursor.getString(0);

			Intent intent = getIntent();
			intent.putExtra("ID", selectedID);

			this.setResult(Activity.RESULT_OK, intent);
			finish();

		} catch (Exception e) {
			// On failure the error is logged and the activity stays open without a result.
			Log.e("bau-mobil", logTag +  "onListItemClick ex:\n\r" + e.toString());
		}
	}

}
