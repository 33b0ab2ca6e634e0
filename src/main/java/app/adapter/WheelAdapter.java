/*
 * Supplies a wheel widget with construction sites read from a cursor, one wheel row per cursor
 * row, each showing Bezeichnung and _id in the given layout. The adapter keeps the cursor for its
 * whole life, moves it to each requested index before reading, and closes it when the adapter is
 * finalized.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import kankan.wheel.widget.adapters.WheelBaseAdapter;

/**
 * Wheel of construction sites (Bauvorhaben) read from a cursor (_id, Bezeichnung), each shown
 * with the given item layout.
 */
public class WheelAdapter extends WheelBaseAdapter {

	private Context context = null;
	private Cursor cursor = null;
	private int layoutRes = 0;

	public WheelAdapter(Context context, Cursor cursor, int layoutRes) {
		this.context = context;
		this.cursor = cursor;
		this.layoutRes = layoutRes;
	}

	@Override
	public int getCount() {
		// A null cursor gives an empty wheel.
		return cursor != null ? cursor.getCount() : 0;
	}

	/** @return the _id of the site at index, or 0 */
	public int getItemId(int index) {
		// moveToPosition fails for an index outside the rows, so such an index also gives 0.
		if (cursor != null && cursor.moveToPosition(index))
			return cursor.getInt(cursor.getColumnIndex("_id"));
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutRes, parent, false);
		}
		if (cursor.moveToPosition(index)) {
			TextView name = (TextView) view.findViewById(R.id.bauvorhaben_list_Bezeichnung);
			// Either text field may be missing from the layout, and each is filled only when
			// present.
			if (name != null)
				name.setText(cursor.getString(cursor.getColumnIndex("Bezeichnung")));
			TextView number = (TextView) view.findViewById(R.id.bauvorhaben_list_Nummer);
			if (number != null)
				number.setText(cursor.getString(cursor.getColumnIndex("_id")));
		}
		return view;
	}

	@Override
	protected void finalize() throws Throwable {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		super.finalize();
	}
}
