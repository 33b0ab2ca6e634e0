/*
 * A cursor list adapter that also returns the integer in column 0 of the row at a given position,
 * or -1 when the cursor cannot move there, for example at a position past the last row.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

public class IdCursorAdapter extends SimpleCursorAdapter {
	
	private Cursor cursor = null;
	
	public IdCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		
		cursor = c;
	}

	public int getIdAt(int position) {
		int id = -1;
		if (cursor.moveToPosition(position)) {
			id = cursor.getInt(0);
		}
		return id;
	}
}
