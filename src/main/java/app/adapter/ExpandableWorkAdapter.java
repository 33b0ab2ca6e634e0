/*
 * Builds an expandable list with one group per day summary in a date range, and under each day the
 * registrations recorded for that date. loadDays turns each summary row into a TimesheetRecord.
 * getGroupView shows its date, a send icon when its level is above 0, and a formatted count. Child
 * adapters are created lazily per group and cached on the TimesheetRecord. notifyDataSetChanged
 * drops them, so they are rebuilt from fresh queries. Clicks go first to BaseExpandableAdapter's
 * handling and then to the listener given to the constructor.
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

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.model2.TimesheetRecord;
import state.AppState;

public class ExpandableWorkAdapter extends BaseExpandableAdapter
{
    private View.OnClickListener clickListener = null;

    public ExpandableWorkAdapter(Context ctx, Date startDate, int nrOfDays, ExpandableListView parentListView, View.OnClickListener clickListener)
    {
        super(ctx, startDate, nrOfDays, parentListView, 0, false);

        this.clickListener = clickListener;
        this.layoutRes = R.layout.stundeninfo_expandable_button_list_item;
    }

    @Override
    public Adapter createChildAdapter(int family, int head)
    {
        // head is the group position here, and the registration query uses that group's start
        // date.
        TimesheetRecord group = (TimesheetRecord)this.getGroup(head);

        ChildAdapterGroup completeAdapter = new ChildAdapterGroup(context);

        Cursor c = AppState.getDatabase().queryRegistrations(group.getStartDate());

        // Days without registrations get an empty ChildAdapterGroup. If building the adapter
        // throws, the error is logged and the group also stays empty.
        if (c.getCount() > 0)
        {
            try
            {
                completeAdapter.addAdapter(ChildAdapterGroup.AdapterType.ANMELDUNGEN, new RegistrationInfoAdapter(this.context, c, this));
            }
            catch (Exception e)
            {
                Log.e("bau-mobil", TAG + " CreateNewAdapter:" + e.getMessage());
                Log.d("bau-mobil", TAG + " CreateNewAdapter:" + e.getStackTrace());
            }
        }

        return completeAdapter;
    }

    @Override
    public ArrayList<TimesheetRecord> loadDays(Date begin, int range)
    {
        ArrayList<TimesheetRecord> list = new ArrayList<>();
        try
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(begin);

            // dayCount is updated before the query runs, so it changes even if the query fails.
            this.dayCount = range;

            // The end date is range days after begin, for example begin plus 7 for a week. Whether
            // that end day is included is up to queryDaySummaries.
            cal.add(Calendar.DATE, range);
            Cursor c = AppState.getDatabase().queryDaySummaries(begin, cal.getTime());

            // Column 0 is a date string and column 1 an integer passed as the last createGroup
            // argument. A row that fails is logged and skipped without stopping the loop.
            while (c.moveToNext()&& c.getPosition() < c.getCount())
            {
                try
                {
                    list.add(createGroup(-1, AppUtils.parseDate(c.getString(0)), 0, 0, c.getInt(1)));
                }
                catch (Exception e)
                {
                    Log.e("bau-mobil", TAG + " getMainStunden:" + e.getLocalizedMessage());
                }
            }

            // If anything throws before this point, the list returned holds only the rows
            // collected so far.
            c.close();
        }
        catch (Exception e)
        {
            Log.e("bau-mobil", TAG + " getMainStunden:" + e.getMessage());
        }

        return list;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The child view comes from the group's own child adapter. This adapter then takes its
        // clicks, and takes long clicks only for children that isChildSelectable accepts.
        convertView = this.groups.get(groupPosition).getAdapter().getView(childPosition, convertView, parent);
        convertView.setOnClickListener(this);

        View v = convertView.findViewById(R.id.LayoutItem);
        if (v != null)
        {
            if (this.isChildSelectable(groupPosition, childPosition))
                v.setOnLongClickListener(this);
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new group view is inflated on every call instead of reusing convertView, so each call
        // rebuilds the header from the current group.
        v = inflater.inflate(this.getGroupLayout(), null);

        TimesheetRecord currentGroup = (TimesheetRecord)this.getGroup(groupPosition);

        TextView tView = (TextView) v.findViewById(R.id.Text1Header);
        // The header date reads as an abbreviated weekday, then day.month.year, in the default
        // locale.
        SimpleDateFormat f = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());
        tView.setText(f.format(currentGroup.getStartDate()));

        if (currentGroup.getLevel() > 0)
        {
            ((TextView) tView).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.mini_send,0);
        }

        tView = (TextView) v.findViewById(R.id.Text2Header);
        // The second line formats the group's duration value into the count text resource with
        // MessageFormat.
        tView.setText(MessageFormat.format(this.context.getResources().getString(R.string.format_MitarbeiterCountErfassung), currentGroup.getDuration()));

        // The row is tagged with the group id and the menu button with the whole record, so a menu
        // click carries the TimesheetRecord while a group row carries only its id.
        v.setTag(currentGroup.getId());

        ImageView menuBtn = (ImageView) v.findViewById(R.id.menulistImage);

        if (menuBtn != null)
        {
            menuBtn.setOnClickListener(this);
            menuBtn.setTag(currentGroup);
        }

        return v;
    }

    @Override
    public Cursor queryDays(Date beginDate, Date endDate)
    {
        return super.queryDays(beginDate, endDate);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // The child adapter is created and cached on demand, so this check also works for a group
        // that has never been expanded.
        if (groups.get(groupPosition).getAdapter() == null)
            groups.get(groupPosition).setAdapter(this.createChildAdapter(groups.get(groupPosition).getId(), groupPosition));

        // Only children whose item view type equals 100 are selectable.
        return (groups.get(groupPosition).getAdapter().getItemViewType(childPosition) == 100);
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Clearing each cached child adapter forces createChildAdapter to run again the next time
        // it is needed.
        for( TimesheetRecord item : groups)
            item.setAdapter(null);

        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view)
    {
        // The base handling runs first, then the external listener sees the same view.
        super.onClick(view);
        if (this.clickListener != null)
            this.clickListener.onClick(view);
    }
}
