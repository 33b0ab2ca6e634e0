package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.TimeOfDay;
import app.model2.TimesheetRecord;
import state.AppState;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the expandable day lists of the info screens: one group per recorded day of the shown
 * range (a {@link TimesheetRecord}), its children come from a child adapter made when the group
 * is first opened.
 *
 * Subclasses load their own days ({@link #loadDays}), query ({@link #queryDays}) and child
 * adapter ({@link #createChildAdapter}). By default the days are the time recordings of the
 * range and the children are the construction sites of a day, counted by the given mode
 * (1 allowances, 2 BAS services, 3 LV services, see {@link ProjectListAdapter2}).
 */
public abstract class BaseExpandableAdapter extends BaseExpandableListAdapter implements View.OnClickListener, View.OnLongClickListener {

    public static final String TAG = BaseExpandableAdapter.class.getSimpleName() + ",";

    /** View type of a selectable child row (see {@link ChildAdapterGroup}). */
    protected static final int SELECTABLE_CHILD = 100;

    protected Context context = null;
    /** The days shown, one group each. */
    protected ArrayList<TimesheetRecord> groups = new ArrayList<TimesheetRecord>();
    /** Number of days shown from the start date on. */
    protected int dayCount;
    /** Layout of a group row. */
    protected int layoutRes = R.layout.stundeninfo_expandable_list_item;
    /** What the default children count (see {@link ProjectListAdapter2}). */
    protected int mode;

    private Date startDate;
    private boolean filter;
    private View.OnLongClickListener longClickListener = null;

    /**
     * @param listView the list the adapter is shown in (the screen sets the adapter itself)
     * @param mode     what the default children count, see {@link #mode}
     * @param filter   passed on to the subclasses' queries, see {@link #getFilter()}
     */
    public BaseExpandableAdapter(Context context, Date startDate, int dayCount, ExpandableListView listView, int mode, boolean filter) {
        this.context = context;
        this.startDate = startDate;
        this.dayCount = dayCount;
        this.mode = mode;
        this.filter = filter;
        // A subclass's loadDays and queryDays already run here, before the subclass's own fields
        // are set, so they must not rely on those fields.
        this.groups = loadDays(startDate, dayCount);
    }

    // ---- range ----

    public Context getContext() {
        return context;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** @return the day after the last day shown */
    public Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        // The end is exclusive: start on the 3rd with dayCount 7 gives the 10th.
        c.add(Calendar.DATE, dayCount);
        return c.getTime();
    }

    public int getDayCount() {
        return dayCount;
    }

    /** @return the filter flag given to the constructor, passed on to the subclasses' queries */
    public boolean getFilter() {
        return filter;
    }

    public int getGroupLayout() {
        return layoutRes;
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /** @return the text shown when the range has no days */
    public int getEmptyMessageResId() {
        return R.string.label_KeineDaten;
    }

    /** Sets the listener told when a child row (its LayoutItem) is long-pressed. */
    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    // ---- loading ----

    /**
     * Loads the days from startDate on, one group for each row of {@link #queryDays}.
     */
    public ArrayList<TimesheetRecord> loadDays(Date startDate, int days) {
        ArrayList<TimesheetRecord> result = new ArrayList<TimesheetRecord>();
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        // Loading also resets dayCount, so getEndDate and later reloads use the range loaded last.
        this.dayCount = days;
        c.add(Calendar.DATE, days);
        Cursor cursor = queryDays(startDate, c.getTime());
        if (cursor == null)
            return result;
        try {
            int start = cursor.getColumnIndex("BeginnStd");
            int end = cursor.getColumnIndex("EndeStd");
            while (cursor.moveToNext()) {
                // A row that cannot be read is logged and skipped, so one bad record does not drop
                // the whole range.
                try {
                    // Each time column is followed by its minutes column (BeginnStd then
                    // BeginnMin). A missing or null hour column leaves that time null.
                    TimeOfDay startTime = start >= 0 && !cursor.isNull(start) ? new TimeOfDay(cursor.getInt(start), cursor.getInt(start + 1)) : null;
                    TimeOfDay endTime = end >= 0 && !cursor.isNull(end) ? new TimeOfDay(cursor.getInt(end), cursor.getInt(end + 1)) : null;
                    // the record keeps the times the other way round (see its 8-argument constructor)
                    result.add(createGroup(cursor.getInt(0), AppUtils.parseDate(cursor.getString(1)), cursor.getInt(2),
                            0, cursor.getInt(4), endTime, startTime, cursor.getInt(3)));
                } catch (Exception e) {
                    Log.e("bau-mobil", TAG + " loadDays:" + e.getLocalizedMessage());
                }
            }
        } finally {
            // The cursor is closed even when reading fails; the records keep no reference to it.
            cursor.close();
        }
        return result;
    }

    /**
     * The time recordings between startDate (included) and endDate (excluded), see
     * BaumobilDao.queryTimeEntries: 0 id, 1 date, 2 send state, 3 order based, 4 number of employees,
     * BeginnStd/BeginnMin and EndeStd/EndeMin of the day.
     */
    public Cursor queryDays(Date startDate, Date endDate) {
        try {
            // A failing query gives null, which loadDays turns into an empty day list.
            return AppState.getDatabase().queryTimeEntries(startDate, endDate, false, true);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " queryDays:" + e.getMessage(), e);
        }
        return null;
    }

    /** A day without times (arguments as in the record's constructor). */
    public TimesheetRecord createGroup(int id, Date date, int level, int worked, int duration) {
        return new TimesheetRecord(id, date, level, worked, duration, null);
    }

    /** A day with times (arguments as in the record's constructor). */
    public TimesheetRecord createGroup(int id, Date date, int level, int worked, int duration,
                                       TimeOfDay time1, TimeOfDay time2, int ownCount) {
        return new TimesheetRecord(id, date, level, worked, duration, time1, time2, ownCount);
    }

    /**
     * The children of a day: the construction sites it was recorded on, with the number of
     * records of this list's mode on each.
     */
    public Adapter createChildAdapter(int groupId, int groupPosition) {
        ChildAdapterGroup adapterGroup = new ChildAdapterGroup(context);
        try {
            Cursor sites = AppState.getDatabase().querySitesOfDay(groupId);
            // A day with no sites gets a group with no sections, so it shows zero children rather
            // than failing. A query error gives the same result.
            if (sites != null && sites.getCount() > 0)
                adapterGroup.addAdapter(ChildAdapterGroup.AdapterType.BAUSTELLEN, new ProjectListAdapter2(context, sites,
                        R.layout.stundeninfo_bauvorhaben_item, groupId, mode, this, groupPosition));
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " createChildAdapter:" + e.getMessage());
        }
        return adapterGroup;
    }

    private Adapter getChildAdapter(int groupPosition) {
        TimesheetRecord group = groups.get(groupPosition);
        // The child adapter is built on first use and cached in the record. Only reloading the
        // days (new records) builds it again.
        if (group.getAdapter() == null)
            group.setAdapter(createChildAdapter(group.getId(), groupPosition));
        return group.getAdapter();
    }

    // ---- BaseExpandableListAdapter ----

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, so hasStableIds stays false.
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildAdapter(groupPosition).getCount();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildAdapter(groupPosition).getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Type 0 is a section header and 1 is any other child row, matching getChildType.
        return 2;
    }

    /** Section headers and rows are recycled apart. */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return getChildAdapter(groupPosition).getItemViewType(childPosition) == 0 ? 0 : 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only rows whose child adapter reports SELECTABLE_CHILD are selectable; headers (type 0)
        // never are.
        return getChildAdapter(groupPosition).getItemViewType(childPosition) == SELECTABLE_CHILD;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = getChildAdapter(groupPosition).getView(childPosition, convertView, parent);
        // onClick here is empty; subclasses override it to forward the click to their screen.
        view.setOnClickListener(this);
        View item = view.findViewById(R.id.LayoutItem);
        // Only selectable rows forward long presses, so headers and other rows never reach
        // longClickListener.
        if (item != null && isChildSelectable(groupPosition, childPosition))
            item.setOnLongClickListener(this);
        return view;
    }

    /** Date, number of employees and send state of the day. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getGroupLayout(), null);
        }
        TimesheetRecord group = groups.get(groupPosition);
        TextView header1 = (TextView) convertView.findViewById(R.id.Text1Header);
        header1.setText(new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(group.getStartDate()));
        header1.setCompoundDrawablesWithIntrinsicBounds(0, 0, group.getLevel() > 0 ? R.drawable.mini_send : 0, 0);
        TextView header2 = (TextView) convertView.findViewById(R.id.Text2Header);
        // Text2Header is optional because subclasses may set a group layout without it.
        if (header2 != null)
            header2.setText(MessageFormat.format(context.getResources().getString(R.string.format_MitarbeiterCountErfassung), group.getDuration()));
        // Tagged with the record id, not the position.
        convertView.setTag(group.getId());
        return convertView;
    }

    // ---- clicks ----

    /** Clicks on child rows and group buttons; subclasses pass them on to their screen. */
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener != null)
            return longClickListener.onLongClick(v);
        // Returning false leaves the long press unconsumed when no listener is set.
        return false;
    }
}
