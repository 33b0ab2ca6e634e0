/*
 * Shows a range of days as an expandable list, with one group per day showing its date and a
 * summary. Each group's children list the subcontractor entries recorded for that date. Groups
 * come from loadDays, which also stores the day count, and notifyDataSetChanged rebuilds them from
 * the stored start date and that count. Child adapters are built when first needed and kept on the
 * group. Clicks go to the base class first and then to the optional external listener.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.model2.TimesheetRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NachunternehmerListAdapter extends BaseExpandableAdapter {

    /**
     * Optional; when null, only the base class handles clicks.
     */
    private View.OnClickListener clickListener = null;

    public NachunternehmerListAdapter(Context context, Date firstMonday, int _BaustellenListeItemId, ExpandableListView expandListView, View.OnClickListener _clickListener) {
        super(context, firstMonday, _BaustellenListeItemId, expandListView, 0, false);
        clickListener = _clickListener;
        layoutRes = R.layout.stundeninfo_expandable_button_list_item;
    }

    @Override
    public Adapter createChildAdapter(int groupId, int groupPosStart) {
        TimesheetRecord ti = (TimesheetRecord) this.getGroup(groupPosStart);
        ChildAdapterGroup adapter = new ChildAdapterGroup(context);

        // The cursor is wrapped only when it has rows; otherwise the group gets an empty adapter
        // group and shows no children.
        Cursor list = AppState.getDatabase().getNachunternehmerCursor(ti.getStartDate());
        if(list.getCount()>0) {
            adapter.addAdapter(ChildAdapterGroup.AdapterType.NACHUNTERNEHMER, new SubcontractorCursorAdapter(context, list, this));
        }
        return adapter;
    }

    @Override
    public ArrayList<TimesheetRecord> loadDays(Date firstMonday, int numDays) {
        ArrayList<TimesheetRecord> data = new ArrayList<TimesheetRecord>();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(firstMonday);
            // Stored so that notifyDataSetChanged can reload the same range later.
            this.dayCount = numDays;
            // The end date is the start plus numDays, e.g. a Monday plus 7 gives the following
            // Monday.
            cal.add(Calendar.DATE, numDays);

            Cursor list = AppState.getDatabase().getDaysCursor(firstMonday, cal.getTime(), 0);
            while (list.moveToNext()) {
                if (list.getPosition() < list.getCount()) {
                    try {
                        // Column 1 holds the day as a date string and column 0 an integer passed
                        // on to the group; a row that fails to parse is logged and skipped while
                        // the rest still load.
                        TimesheetRecord ti = createGroup(-1, AppUtils.parseDate(list.getString(1)), 0,0, list.getInt(0));
                        data.add(ti);
                    } catch (Exception ex) {
                        Log.e("bau-mobil", TAG + " getMainStunden:" + ex.getLocalizedMessage());
                    }
                }
            }
            list.close();
        } catch (Exception ex) {
            // If the query itself fails, the list is returned as gathered so far, possibly empty.
            Log.e("bau-mobil", TAG + " getMainStunden:" + ex.getMessage());
        }
        return data;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Adapter childAdapter = groups.get(groupPosition).getAdapter();
        convertView = childAdapter.getView(childPosition, convertView, parent);
        // Every child row sends clicks to this adapter, while long clicks are enabled only on
        // selectable children that contain the LayoutItem view.
        convertView.setOnClickListener(this);

        View v = convertView.findViewById(R.id.LayoutItem);
        if(v != null) {
            if(isChildSelectable (groupPosition,childPosition)) {
                v.setOnLongClickListener(this);
            }
        }
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call without reusing convertView, so no icon from an
        // earlier group carries over.
        convertView = infalInflater.inflate(getGroupLayout(), null);

        TimesheetRecord ti = (TimesheetRecord) getGroup(groupPosition);
        TextView tv = (TextView) convertView.findViewById(R.id.Text1Header);

        SimpleDateFormat dfh = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
        tv.setText(dfh.format(ti.getStartDate()));
        // A level above 0 marks the day with the send icon to the right of the date.
        if(ti.getLevel() > 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);
        }

        tv = (TextView) convertView.findViewById(R.id.Text2Header);
        String fmt = context.getResources().getString(R.string.format_NachunternehmerErfassung);
        tv.setText(MessageFormat.format(fmt, ti.getDuration()));
        // The row is tagged with the record id, while the menu image is tagged with the whole
        // record for the click handler.
        convertView.setTag(ti.getId());
        ImageView imageView = (ImageView) convertView.findViewById(R.id.menulistImage);
        if (imageView != null) {
            imageView.setOnClickListener(this);
            imageView.setTag(ti);
        }

        return convertView;
    }

    @Override
    public Cursor queryDays(Date firstMonday, Date nextMonday) {
        return super.queryDays(firstMonday, nextMonday);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Builds and caches the child adapter if this group has none yet, so this works before the
        // group is ever expanded. A child counts as selectable only when its view type is 100.
        if(groups.get(groupPosition).getAdapter() == null) groups.get(groupPosition).setAdapter(createChildAdapter(groups.get(groupPosition).getId(), groupPosition));
        Adapter childAdapter = groups.get(groupPosition).getAdapter();
        return (childAdapter.getItemViewType(childPosition) == 100 ? true : false);
    }

    public void notifyDataSetChanged() {
        // Reloads the groups from the database before the base refresh, so child adapters built
        // for the old groups are dropped with them.
        groups = loadDays(getStartDate(), getDayCount());
        super.notifyDataSetChanged();
    }

    public void onClick(View v) {
        super.onClick(v);
        if(clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
