/*
 * Adapts group and child maps for an expandable list, where the first value in each map is the
 * model object to show: a CharacteristicGroup or a CostCenter per group, chosen by the devices
 * flag, and an Entity per child. The superclass gets empty from/to arrays, so it binds no keys;
 * getGroupView and getChildView inflate and fill their rows by hand. Child rows format the entity
 * value by its level and add a pin icon, an optional label and extra text from the database's
 * record details for the current employee. Group rows switch an indicator drawable between its
 * collapsed and expanded states, and a write permission in the settings decides whether children
 * can be selected.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model2.CharacteristicGroup;
import app.model2.CostCenter;
import app.model2.Entity;
import app.model2.RecordDetails;
import state.AppState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharacteristicListAdapter extends SimpleExpandableListAdapter
{
    private static final String LOG_TAG = CharacteristicListAdapter.class.getSimpleName();

    /**
     * The empty set and the expanded set sit at index 0 and 1 of INDICATOR_STATES, which is the
     * same mapping getGroupView uses for isExpanded false and true.
     */
    private static final int[] STATE_NONE = {};

    // State Start ---------------------------------------------------------
    private static final int[] STATE_EXPANDED = { android.R.attr.state_expanded };

    // Create a reusable array containing our above sets
    private static final int[][] INDICATOR_STATES = {
            STATE_NONE,
            STATE_EXPANDED,
    };

    // State End ---------------------------------------------------------

    private List<? extends Map<String, ?>> groups = null;
    private List<? extends List<? extends Map<String, ?>>> children = null;
    private Context context = null;
    private int childLayoutId = 0;
    /**
     * Applied to the name text only when it is not null; while it stays null, the layout's own
     * text color is kept.
     */
    private ColorStateList textColor = null;
    private boolean useDevices = false;

    public CharacteristicListAdapter(Context context,
                                     List<? extends Map<String, ?>> groupData,
                                     int groupLayout,
                                     List<? extends List<? extends Map<String, ?>>> childData,
                                     int childLayout,
                                     boolean devices)
    {
        // The empty key and view-id arrays stop the superclass from copying any map value into the
        // views; the overridden view methods below do all the binding.
        super(context,
                groupData,
                groupLayout,
                R.layout.baumobil_expandable_list_item_1,
                new String[0],
                new int[0],
                childData,
                childLayout,
                new String[0],
                new int[0]);

        this.context = context;

        childLayoutId = childLayout;

        groups = groupData;
        children = childData;
        useDevices = devices;
    }

    /**
     * Chooses the value text by entity level: 4 gives the code, 1 a created–updated date range, 2
     * the due date, 3 the amount, 10 and 11 the amount with the suffix " Std." or " Km.", and 0 or
     * any other level an empty string. Any exception thrown while formatting is logged, and the
     * row then shows "Error".
     */
    private String formatValue(final Entity entity)
    {
        // The pattern 0.00 always prints two decimals with the default locale's symbols, so an
        // amount of 3.5 becomes 3.50, or 3,50 where the comma is the decimal separator.
        java.text.DecimalFormat f = new java.text.DecimalFormat("0.00");

        try
        {
            switch (entity.level)
            {
                case 4:
                    return entity.code;

                case 1:
                    return String.format("%s - %s", AppUtils.formatMediumDate(entity.createdAt), AppUtils.formatMediumDate(entity.updatedAt));

                case 10:
                    return f.format(entity.amount) + " Std.";

                case 2:
                    return String.format("%s", AppUtils.formatMediumDate(entity.dueAt));

                case 3:
                    return f.format(entity.amount);

                case 11:
                    return f.format(entity.amount) + " Km.";

                case 0:
                default:
                    return "";
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + e.getMessage());
            return "Error";
        }
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return children.get(groupPosition).get(childPosition);
    }

    /**
     * Returns the id of the child's Entity, which is the first value of its map. An out-of-range
     * position throws at the first lookup, and a non-HashMap child or an empty map throws at the
     * cast or at next(); all of these end in the catch and return 0.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
        try
        {
            children.get(groupPosition).get(childPosition);
            Map<String, Entity> m = (HashMap<String, Entity>)getChild(groupPosition, childPosition);

            Entity c = m.values().iterator().next();

            return c.id;
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + e.getMessage());
            return 0;
        }
    }

    public int getChildTypeCount()
    {
        return super.getChildTypeCount();
    }

    /**
     * Reuses a recycled row or inflates the child layout, then fills the name, value, label and
     * extra info from the child's Entity. The value icon and the visibility of the label and info
     * lines are set in both branches, so a recycled row does not keep the previous entity's icon
     * or visible lines.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent)
    {
        if (v == null) // Otherwise we have a recycled view
        {
            LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(childLayoutId, null);
        }

        TextView txtBez = (TextView) v.findViewById(R.id.Bezeichnung);

        if (textColor != null)
            txtBez.setTextColor(this.textColor);

        Map<String, Entity> m = (HashMap<String, Entity>)getChild(groupPosition, childPosition);

        Entity c = m.values().iterator().next();

        // The row carries the Entity as its tag, and for pinned entities the value text does too,
        // so the Entity can be read back from either view.
        v.setTag(c);

        txtBez.setText(c.name);

        TextView txtWert = (TextView) v.findViewById(R.id.Wert);
        txtWert.setText(formatValue(c));

        if (c.pinned)
        {
            // A pinned entity gets a certificate icon at the right end of the value text, with 3
            // px of padding.
            txtWert.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_page_text_certificate,0);
            txtWert.setCompoundDrawablePadding(3);
            txtWert.setTag(c);
        }
        else
        {
            txtWert.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }


        TextView txtLabel = (TextView) v.findViewById(R.id.Beschreibung);

        if ( (c.label != null) && (!c.label.isEmpty()) )
        {
            txtLabel.setText(c.label);
            txtLabel.setVisibility(View.VISIBLE);
        }
        else
            txtLabel.setVisibility(View.GONE);

        // Runs a record-details lookup each time a row is bound, keyed by the entity kind, the
        // fixed value 1 and the current employee id. A null result or empty text hides the info
        // line and clears its text.
        RecordDetails rd = AppState.getDatabase().getRecordDetails(c.kind, 1, AppState.getSettings().getEmployeeId());
        TextView txtInfo = (TextView) v.findViewById(R.id.ZusatzInfo);

        if (rd != null)
        {
            if ((rd.text != null) && (!rd.text.isEmpty()))
            {
                txtInfo.setText(rd.text);
                txtInfo.setVisibility(View.VISIBLE);
            }
            else
            {
                txtInfo.setText("");
                txtInfo.setVisibility(View.GONE);
            }
        }
        else
        {
            txtInfo.setText("");
            txtInfo.setVisibility(View.GONE);
        }

        return v;
    }

    public int getChildrenCount(int groupPosition)
    {
        return children.get(groupPosition).size();
    }

    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    public int getGroupCount()
    {
        return groups.size();
    }

    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
     *      android.view.View, android.view.ViewGroup)
     */
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent)
    {
        // Make sure we have a view to work with (may have been given one for us, for
        // recycling...)
        View v = convertView;

        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(R.layout.merkmal_groupitem, null);
        }

        // ImageView and TextView of GroupItem
        final View indicator = v.findViewById(R.id.explist_indicator);

        // Layouts without the indicator view skip this block. A group with no children hides the
        // indicator; any other group sets the drawable's state to the expanded set or the empty
        // set, so a state-list drawable shows the matching image.
        if (indicator != null) {
            final ImageView indicatorIcon = (ImageView) indicator;
            if (getChildrenCount(groupPosition) == 0) {
                indicatorIcon.setVisibility(View.GONE);
            } else {
                indicatorIcon.setVisibility(View.VISIBLE);
                final int stateSetIndex = (isExpanded ? 1 : 0);
                final Drawable drawable = indicatorIcon.getDrawable();
                drawable.setState(INDICATOR_STATES[stateSetIndex]);
            }
        }
        TextView groupName = (TextView) v.findViewById(R.id.grouplisttext);

        final Object gruppe = getGroup(groupPosition);

        try
        {
            // The devices flag from the constructor decides how the first value of the group map
            // is read: as a CharacteristicGroup when false and as a CostCenter when true. A failed
            // cast or an empty map is logged, and the group row keeps whatever text it already
            // had.
            if (!useDevices)
            {
                Map<String, CharacteristicGroup> m = (HashMap<String, CharacteristicGroup>)gruppe;

                if (m != null)
                {
                    groupName.setText(m.values().iterator().next().name);
                }
            }
            else
            {
                Map<String, CostCenter> m = (HashMap<String, CostCenter>)gruppe;

                if (m != null)
                {
                    groupName.setText(m.values().iterator().next().name);
                }
            }
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", LOG_TAG + " getGroupView:" + e.getMessage());
        }
        return v;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // One settings flag decides selectability for every child, so without that write
        // permission no child row can be selected.
        return AppState.getSettings().isCanWriteMerkmal();
    }
}
