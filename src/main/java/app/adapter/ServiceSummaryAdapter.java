/*
 * Shows one summary row per LocationEntry. The entry's code is resolved through the database to a
 * service type, which supplies the name and id, and the entry's weight is shown as hours with at
 * least two decimals.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.LocationEntry;
import app.model2.ServiceType;
import state.AppState;
import de.bravonor.baumobil.R;

import java.text.NumberFormat;
import java.util.List;

public class ServiceSummaryAdapter extends ArrayAdapter<LocationEntry> {

	/**
	 * Every row uses this fixed layout; the constructor takes no layout.
	 */
	private int itemLayout = R.layout.leistungen_bas_zusammenfassung_item;
	private Context context = null;

	@Override
	public int getCount() {
		return super.getCount();
	}

	public ServiceSummaryAdapter(Context context, List<LocationEntry>entryList ) {
		super(context, 0, entryList);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewgroup) {
		View row = convertView;
		final LocationEntry entry;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(itemLayout, null);
		}

		entry = getItem(position);
		// Looked up on every bind; the name and id are filled only when a type is found for the
		// code.
		ServiceType basType = AppState.getDatabase().findServiceType(entry.code);
		NumberFormat format = NumberFormat.getInstance();
		// At least two decimals: 3 shows as "3.00" and 1.5 as "1.50" with English locale symbols.
		format.setMinimumFractionDigits(2);

		TextView leistungBezeichnung = (TextView) row.findViewById(R.id.leistungBAS_Bezeichnung);
		TextView leistungId = (TextView) row.findViewById(R.id.leistungBAS_ID);
		if(basType!=null){
			leistungBezeichnung.setText(basType.name);
			leistungId.setText(String.valueOf(basType.id));
		}
		TextView leistungStunden = (TextView) row.findViewById(R.id.leistungBAS_Stunden);
		leistungStunden.setText(  format.format(entry.weight) );
		return row;
	}
}
