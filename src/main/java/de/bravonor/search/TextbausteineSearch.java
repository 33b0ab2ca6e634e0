/*
 * Runs one query on the Textbaustein table in onCreate and gives the cursor to a
 * SimpleCursorAdapter that fills each list row with the name and the text. A tap writes that row's
 * text into the starting intent and finishes with RESULT_OK. The activity keeps the cursor in a
 * field because the adapter reads from it for as long as the list is shown, and it closes the
 * cursor in onDestroy.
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

/**
 * Picker for a text module (Textbaustein): lists the text modules the sync loaded, by name; the one tapped is
 * returned to the caller with its text in the String extra "TXT".
 */
public class TextbausteineSearch extends BaseActivity3 {

	private static final String logTag = TextbausteineSearch.class.getSimpleName() + ",";
	private Cursor cursor = null;

	/**
	 * The query renames ID_Bausteinnr to _id because a cursor adapter needs a column with that
	 * name. ifnull turns NULL names and texts into empty strings, so rows show blank and the
	 * returned text is not null. COLLATE NOCASE sorts the names without regard to case.
	 */
	private Cursor queryTextbausteine() {
		return AppState.getDatabase().getDatabase().getReadableDatabase().rawQuery(
				"SELECT ID_Bausteinnr AS _id, ifnull(Bezeichnung,'') AS Bezeichnung, ifnull(BauSteinText,'') AS BauSteinText"
						+ " FROM Textbaustein ORDER BY Bezeichnung COLLATE NOCASE", null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_textbausteine);

		try {
			cursor = queryTextbausteine();
			String[] from = new String[] { "Bezeichnung", "BauSteinText" };
			int[] to = new int[] { R.id.textbaustein_bezeichnung, R.id.textbaustein_text };
			setListAdapter(new SimpleCursorAdapter(getApplicationContext(), R.layout.search_textbaustein_item, cursor, from, to, 0));
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "SetDataAdapter:" + e.getMessage());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// For a cursor adapter, getItem moves the shared cursor to the tapped position and
			// returns it, so the text below is read from that row.
			SQLiteCursor item = (SQLiteCursor) getListAdapter().getItem(position);
			// The intent that started the activity is reused as the result, so any extras the
			// caller put in come back along with TXT.
			Intent intent = getIntent();
			intent.putExtra("TXT", item.getString(item.getColumnIndex("BauSteinText")));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			Log.e("bau-mobil", logTag + "onListItemClick ex:\n\r" + e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		super.onDestroy();
	}
}
