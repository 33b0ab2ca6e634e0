package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model2.CostCenter;
import app.model2.WorkType;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GroupedListAdapter class builds the view for displaying the workingtime causing 
 * a cross table view of working types and hours.
 *
 */
public class GroupedListAdapter extends BaseAdapter {

	/**
	 * Insertion order defines the order of sections in the flat list. sectionHeaders must follow
	 * the same order, because headers are looked up by section index. Re-adding a key replaces its
	 * adapter but keeps its original place.
	 */
	public final Map<WorkType,Adapter> sections = new LinkedHashMap<WorkType,Adapter>();
	public final int offset;
	private ArrayList<WorkType> sectionHeaders = null;
	private Context context = null;
	private CostCenter source = null;

	public GroupedListAdapter(Context context, int headers, CostCenter ce, ArrayList<WorkType> headerValues) {
		this.offset = 0;
		this.sectionHeaders = headerValues;
		this.context = context;
		this.source = ce;
	}

	public void addSection(WorkType header, Adapter adapter) {
		this.sections.put(header, adapter);
	}

	/**
	 * Each section takes one header row plus its items. Example: sections of 2 and 3 items map to
	 * positions 0 header A, 1-2 items of A, 3 header B, 4-6 items of B. Positions past the end
	 * return null.
	 */
	public Object getItem(int position) {
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section 
			if(position == 0) return section;
			if(position < size) return adapter.getItem(position - 1);

			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	/**
	 * For the example above this gives (2+1)+(3+1) = 7.
	 */
	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for(Adapter adapter : this.sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * Type 0 is reserved for headers. Each section's own types are shifted past those of earlier
	 * sections.
	 */
	public int getViewTypeCount() {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	/**
	 * Example: if the first section has one type it gets 1, and the second section's types start
	 * at 2. Positions past the end give -1.
	 */
	public int getItemViewType(int position) {
		int type = 1;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section 
			if(position == 0) return 0;
			if(position < size) return type + adapter.getItemViewType(position - 1);

			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	/**
	 * Headers (type 0) cannot be clicked.
	 */
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for(Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			// check if position inside this section 
			if(position == 0) return getHeaderView(sectionnum, convertView, parent);
			// convertView is passed down unchanged; this depends on the list recycling views only
			// within the same view type.
			if(position < size) return adapter.getView(position - 1, convertView, parent);

			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}

	private View getHeaderView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
			item = inflater.inflate(R.layout.erfasste_stundenartzeiten_group, null);
		}

		WorkType entry = sectionHeaders.get(position);
		TextView text = (TextView)item.findViewById(R.id.usedStundenart);
		
		// The code text is appended only when a code exists and is not negative, e.g. "Name
		// (text)".
		if (entry.code != null && entry.code.code >= 0)
			text.setText(entry.name+" ("+entry.code.text+")");
		else
			text.setText(entry.name);
		return item;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the flat position, so ids change when sections change; hence hasStableIds
		// is false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}



}
