/*
 * Merges several child adapters into one list, with a header row before each one for the Activity2
 * it was added under. Sections keep their insertion order in a LinkedHashMap. Every position
 * lookup walks the sections, treating the first position of a section as its header and the rest
 * as the child adapter's items. Headers get view type 0 and are disabled, and child view types are
 * shifted past it. Header rows are filled from the activities list by section index.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.Activity2;
import app.model2.PlanningRemark;
import state.AppState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter
{
	private static final String LOG_TAG = SectionedAdapter.class.getSimpleName() + ",";

	/**
	 * getView fetches the header's activity by section index from infos, so the order of
	 * addSection calls has to match the order of that list.
	 */
	public final Map<Activity2, Adapter>      sections = new LinkedHashMap<Activity2, Adapter>();
    public final int headerCount = 0;

    private ArrayList<Activity2> infos = null;
    private Context context = null;
    private int layoutId = 0;


	public SectionedAdapter(Context ctx, int infoLayoutId, ArrayList<Activity2> activities)
	{
        infos = activities;
        context = ctx;
        layoutId = infoLayoutId;
    }

    /**
     * Fills a header row for the activity at the given index in infos. Without a cost center the
     * weather block is hidden. Otherwise the cost center name and id are set, the order line is
     * set when start, end and work type all exist, and the weather and info parts come from the
     * planning remark matched for the activity. Any exception is logged, and the partly filled
     * view is still returned.
     */
    private View getInfoView(int location, View v, ViewGroup parent)
    {
        try
        {
            if (v == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(layoutId, null);
            }

            final Activity2 act = (Activity2)infos.get(location);

            LinearLayout l = (LinearLayout)v.findViewById(R.id.InfoLayoutWetter);

            if (act.costCenterId > 0)
            {
                TextView kstTxt = (TextView) v.findViewById(R.id.KostenstelleBezeichnung);
                kstTxt.setText(act.getCostCenter().name);

                kstTxt = (TextView) v.findViewById(R.id.KostenstelleID);
                kstTxt.setText(String.valueOf(act.costCenterId));

                TextView auftragTxt = (TextView) v.findViewById(R.id.AuftragInfo);

                if ((auftragTxt != null) && (act.start != null) && (act.end != null) && (act.getWorkType() != null))
                {
                    auftragTxt.setText(act.start.toString() + " - " + act.end.toString() + " " + act.getWorkType().name);
                }


                TextView wetterInfoTxt = (TextView) v.findViewById(R.id.usedWetterInfo);
                TextView wetterTempTxt = (TextView) v.findViewById(R.id.usedWetterMinMax);

                if (l != null)
                {
                    // A remark with a negative position hides the weather block. Otherwise the
                    // position selects the weather text, and defaultLength and maxLength are
                    // inserted into the format_MinMaxtempTxt string.
                    final PlanningRemark usedSettings = (PlanningRemark) AppState.recording.getVehicleAssignments().findMatch(act);


                    if (usedSettings != null)
                    {
                        if (usedSettings.position >= 0)
                        {
                            wetterInfoTxt.setText(AppState.getDatabase().getWeatherText(usedSettings.position));
                            wetterTempTxt.setText(MessageFormat.format(context.getResources().getString(R.string.format_MinMaxtempTxt),
                                    usedSettings.defaultLength, usedSettings.maxLength));
                        }
                        else
                        {
                            l.setVisibility(View.GONE);
                        }

                        LinearLayout usedInfo = (LinearLayout) v.findViewById(R.id.usedInfoLayout);

                        // An empty remark text hides the whole info layout instead of leaving a
                        // blank line.
                        if (usedSettings.text.length() == 0)
                            usedInfo.setVisibility(View.GONE);
                        else
                        {
                            TextView infoText = (TextView) v.findViewById(R.id.usedInfotxt);
                            infoText.setText(usedSettings.text);
                        }
                    }
                    else
                        l.setVisibility(View.GONE);

                    ImageView im = (ImageView) v.findViewById(R.id.DateIcon);
                    if (im != null)
                    {
                        // A positive level shows the lock icon; zero or below shows the
                        // transparent icon.
                        if (act.level > 0)
                            im.setImageResource(R.drawable.lock_b_icon);
                        else
                            im.setImageResource(R.drawable.transparent32_icon);
                    }
                }
            }
            else
            {
                l.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil",  LOG_TAG + e.getMessage());
        }

        return v;
    }

    /**
     * Adds a section and its adapter.
     */
    public void addSection(Activity2 section, Adapter adapter)
    {
        this.sections.put(section, adapter);
    }

    public View inflateLayout(int layoutId)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v  = inflater.inflate(layoutId, null);

        return v;
    }

    @Override
	public int getCount()
	{
        // Each section counts its items plus one header, so sections of 2 and 3 items give 7 rows.
        return sections.values().stream().mapToInt(adapter -> adapter.getCount() + 1).sum();
	}

    @Override
	public Object getItem(int position)
	{
        // Walks the sections with idx relative to the current one. For sizes 3 and 4 (2 and 3
        // items plus headers), position 3 is the second header and returns its Activity2, and
        // position 5 becomes idx 2, the second item of the second adapter. Positions past the end
        // return null.
        int idx = position;

        for (Activity2 section : this.sections.keySet())
        {
			Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (idx == 0)
                return section;

            if (idx < size)
                return adapter.getItem(idx - 1);

            idx -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

    @Override
	public int getItemViewType(int position)
	{
		// Type 0 is reserved for the section header
		int typeOffset = 1;
        int idx = position;

        for (Object section : this.sections.keySet())
        {
			Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if (idx == 0)
                return 0;

            if (idx < size)
                return typeOffset + adapter.getItemViewType(idx - 1);

            idx -= size;
			// Each section's types start after all the types of earlier sections. With two
			// adapters of one type each, the first section's items are type 1 and the second's are
			// type 2, which matches getViewTypeCount's total of 3.
			typeOffset += adapter.getViewTypeCount();
		}

		return -1;
	}

	@Override
	public int getViewTypeCount()
	{
        return 1 + sections.values().stream().mapToInt(Adapter::getViewTypeCount).sum();
	}

    @Override
	public View getView(int position, View view, ViewGroup parent)
	{
        int infoindex = 0;

        for (Object section : this.sections.keySet())
        {
			Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // Uses the same walk as getItem, with infoindex counting the sections passed so that
            // the header uses the activity at that index.
            if (position == 0)
                return getInfoView(infoindex, view, parent);

            if (position < size)
                return adapter.getView(position - 1, view, parent);

            // otherwise jump into next section
            position -= size;
            infoindex++;
		}
		return null;
	}

	@Override
	public boolean isEnabled(int position)
	{
        // Headers (type 0) are disabled. Items are enabled, and so are out-of-range positions,
        // which get type -1.
        return (getItemViewType(position) != 0);
	}
}
