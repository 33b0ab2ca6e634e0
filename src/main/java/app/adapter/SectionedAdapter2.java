/*
 * Merges several row adapters into one list, with a header row in front of each. Positions are
 * resolved by walking the sections in insertion order. Each section takes up its adapter's count
 * plus one, and the first of those slots is the header. Headers have view type 0 and are disabled,
 * while child view types are shifted past those of earlier sections so that they stay distinct. A
 * header shows the cost center's name and number, plus weather and info text from the recording's
 * vehicle assignments when an entry matches the cost center id.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.CostCenter;
import app.model2.PlanningRemark;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter2 extends BaseAdapter {
	// Maps each section key to the adapter of its rows
    public final Map<app.model.CostCenter, Adapter> sections = new LinkedHashMap<app.model.CostCenter, Adapter>();
    public final int sectionOffset = 0;

    /**
     * getView indexes this list by how many sections it has passed, so its order must match the
     * order in which sections were added.
     */
    private ArrayList<app.model.CostCenter> sectionKeys = null;
    private Context context = null;
    private int layoutResId = 0;

    public SectionedAdapter2(Context ctx, int res, ArrayList<app.model.CostCenter> keys) {
    	sectionKeys = keys;
    	context = ctx;
    	layoutResId = res;
    }
    
    private View getHeaderView(int sectionPosition, View view, ViewGroup parent) {
    	if (view == null) {
    		// A new view is inflated only when none is passed in.
    		view = inflateLayout(layoutResId);
    	}

    	CostCenter info = sectionKeys.get(sectionPosition);
    	// An empty display name hides the whole cost center block of the header.
    	if (!info.getDisplayName().isEmpty()) {
			TextView name = (TextView)view.findViewById(R.id.usedKostenstelle);
			name.setText(info.name);
			TextView number = (TextView)view.findViewById(R.id.usedKostenstelle_ID);
			number.setText(info.getDisplayName());
			
			TextView weatherText = (TextView)view.findViewById(R.id.usedWetterInfo);
			TextView weatherMinMaxValue = (TextView)view.findViewById(R.id.usedWetterMinMax);
	
			LinearLayout wetterlayout = (LinearLayout)view.findViewById(R.id.InfoLayoutWetter);
			String txt = "";
	
			if (AppState.recording.getVehicleAssignments().containsId(info.getId())) {
				PlanningRemark weatherInfo = (PlanningRemark) AppState.recording.getVehicleAssignments().findById(info.getId());
				if (weatherInfo != null) {
					// A negative position means no weather entry and hides the weather layout.
					// Otherwise the position picks the weather text, and defaultLength and
					// maxLength fill the min/max template.
					if (weatherInfo.position >= 0) {
						weatherText.setText(AppState.getDatabase().getWeatherText(Integer.valueOf(weatherInfo.position)));
						txt = context.getResources().getString(R.string.format_MinMaxtempTxt);
						weatherMinMaxValue.setText(MessageFormat.format(txt, weatherInfo.defaultLength, weatherInfo.maxLength));
					}
					else {
						wetterlayout.setVisibility(View.GONE);
					}
	
					// The info block is filled when either text or note is non-empty, and text
					// wins when both are.
					if ((weatherInfo.text.length() != 0 || weatherInfo.note.length() != 0)) {
						LinearLayout infolayout = (LinearLayout)view.findViewById(R.id.usedInfoLayout);
						TextView infotext = (TextView)view.findViewById(R.id.usedInfotxt);
						if (weatherInfo.text.length() > 0) {
							infotext.setText(weatherInfo.text);
						}
						else {
							if (!AppState.recording.isCelsius()) {
								context.getResources();
							}
							infotext.setText(weatherInfo.note);
						}
					}
				}
				else {
					wetterlayout.setVisibility(View.GONE);
				}
			}
			else {
				wetterlayout.setVisibility(View.GONE);
			}
    	}
    	else {
			LinearLayout celayout = (LinearLayout)view.findViewById(R.id.KostenstelleLayout);
			celayout.setVisibility(View.GONE);
    	}
		
		return view;
    }

    public void addSection(app.model.CostCenter section, Adapter adapter) {
        // Adding a key that is already present replaces its adapter, and the LinkedHashMap keeps
        // the section's original place in the order.
        this.sections.put(section, adapter);
    }

	public View inflateLayout(int res) {
		View v = null;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		v = layoutInflater.inflate(res, null);
		
		return v;
	}

	@Override
	public Object getItem(int position) {
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section 
            if (position == 0) return section;
            // With sections of 2 and 3 rows: position 0 is header A, positions 1 and 2 are A's
            // rows, and position 3 reduces to 0 in the next pass, giving header B. Position 4 then
            // maps to B's row 0.
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        // null is returned when the position lies past the last section.
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (Adapter adapter : this.sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        // Two sections with one view type each give 3: type 0 for headers, then one type per
        // section.
        for (Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section 
            if (position == 0) return 0;
            // The first section's rows take types starting at 1. Each later section's types start
            // after the counts of all earlier sections.
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // -1 is returned when the position lies past the last section.
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers, which have type 0, are disabled.
        return (getItemViewType(position) != 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int sectionIdx = 0;
        for (Object section : this.sections.keySet()) {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            // check if position inside this section 
            if (position == 0) return getHeaderView(sectionIdx, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            position -= size;
            // sectionIdx counts the sections already passed, which makes it the index into
            // sectionKeys.
            sectionIdx++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, which is why hasStableIds returns false.
        return position;
    }

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
