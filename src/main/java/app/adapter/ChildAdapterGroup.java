package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The children of one day in an expandable day list: one section per kind of record
 * (orders, construction sites, device changes …), each with a header row followed by the
 * rows of its own adapter.
 *
 * Header rows have view type 0; a row of a section has the type 1 + its adapter's type,
 * counted on from the types of the sections before it. The day lists rely on this: the rows
 * of the first section of a cursor child adapter (type 99) come out as 100.
 */
public class ChildAdapterGroup extends BaseAdapter {

	/** The kinds of child sections, in the order of their header texts. */
	public enum AdapterType {
		STUNDENAUFTRAEGE(R.string.label_Section_Stundenauftraege),
		BAUSTELLEN(R.string.label_Section_Baustellen),
		GERAETEVERAENDERUNG(R.string.label_Section_Geraeteveraenderungen),
		WERKSTATTAUFTRAEGE(R.string.label_Section_Werkstattauftraege),
		ANMELDUNGEN(R.string.label_Section_Anmeldungen),
		NACHUNTERNEHMER(R.string.label_Section_Nachunternehmer);

		private final int titleRes;

		AdapterType(int titleRes) {
			this.titleRes = titleRes;
		}

		public int getTitleRes() {
			return titleRes;
		}
	}

	/**
	 * Insertion order is the order of the sections on screen. Adding a type again replaces its
	 * adapter in place.
	 */
	private final Map<AdapterType, Adapter> sections = new LinkedHashMap<AdapterType, Adapter>();
	private Context context = null;

	public ChildAdapterGroup(Context context) {
		this.context = context;
	}

	public void addAdapter(AdapterType type, Adapter adapter) {
		sections.put(type, adapter);
	}

	@Override
	public int getCount() {
		// all rows of all sections plus one header per section
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (AdapterType type : sections.keySet()) {
			Adapter adapter = sections.get(type);
			// Each section takes its rows plus one header position.
			int size = adapter.getCount() + 1;
			// The header comes first, so for header positions the section's AdapterType is
			// returned instead of a row.
			if (position == 0)
				return type;
			if (position < size)
				return adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for all headers plus every section's own types. Example: two sections with one
		// type each give 3.
		int total = 1;
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (AdapterType key : sections.keySet()) {
			Adapter adapter = sections.get(key);
			int size = adapter.getCount() + 1;
			if (position == 0)
				return 0;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			// Later sections start their types after those of earlier sections. Example: sections
			// A and B with one type each; A's rows are 1 + A's type, B's rows are 2 + B's type.
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers (type 0) are not clickable.
		return getItemViewType(position) != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (AdapterType type : sections.keySet()) {
			Adapter adapter = sections.get(type);
			int size = adapter.getCount() + 1;
			// Headers are inflated anew on each call; convertView is only passed to the sections'
			// own adapters.
			if (position == 0)
				return getHeaderView(type, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

	private View getHeaderView(AdapterType type, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View header = inflater.inflate(R.layout.childgroup_header_item, parent, false);
		TextView title = (TextView) header.findViewById(R.id.grouplisttext);
		title.setText(type.getTitleRes());
		return header;
	}
}
