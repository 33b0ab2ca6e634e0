package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

/**
 * Child rows of a day in the hours info: the construction sites (Bauvorhaben) the day was
 * recorded on. The row's LayoutItem is tagged with {record id, site id}, which the screen's
 * long-click handler uses to change the site of the record.
 */
public class SiteAdapter extends SimpleCursorAdapter {

	private Context context = null;
	private int recordId = 0;
	private int layoutRes = R.layout.stundeninfo_bauvorhaben_item;

	/**
	 * @param cursor   construction sites: _id, Bezeichnung
	 * @param recordId the time recording (Stundenerfassung) the sites belong to
	 */
	public SiteAdapter(Context context, Cursor cursor, int recordId) {
		super(context, R.layout.stundeninfo_bauvorhaben_item, cursor,
				new String[] { "Bezeichnung" }, new int[] { R.id.bauvorhaben_list_Bezeichnung });
		this.context = context;
		this.recordId = recordId;
	}

	@Override
	public boolean hasStableIds() {
		// The item ids are the cursor's _id values, which are the site ids.
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		return 99;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutRes, null);
		}
		// getItem moves the cursor to the position and returns that cursor.
		Cursor c = (Cursor) getItem(position);
		int siteId = c.getInt(c.getColumnIndex("_id"));

		TextView name = (TextView) view.findViewById(R.id.bauvorhaben_list_Bezeichnung);
		name.setText(c.getString(c.getColumnIndex("Bezeichnung")));
		TextView number = (TextView) view.findViewById(R.id.bauvorhaben_list_Nummer);
		// The number column shows the site id.
		number.setText(String.valueOf(siteId));

		View item = view.findViewById(R.id.LayoutItem);
		// A layout without LayoutItem gets no tag. The long-click handler then finds no {record,
		// site} pair on that row.
		if (item != null)
			item.setTag(new int[] { recordId, siteId });
		return view;
	}
}
