/*
 * Shows one expandable group per day record loaded by the base class and builds each group's
 * children lazily from an HourRecording for that group id. Countable days expand to an HourAdapter
 * over the recording's orders, and other days to a SiteAdapter over a database cursor for the
 * employee ids in use. Group headers show the formatted date, a send marker for records with a
 * level above zero, and a summary line built from string resources. Clicks on a header's popup
 * image reach an optional external listener before the base class handler, and every data change
 * reloads the groups from the database.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ValueList;
import app.model2.Activity2;
import app.model2.HourRecording;
import app.model2.TimesheetRecord;
import state.AppState;

import de.bravonor.baumobil.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DayExpandableAdapter extends BaseExpandableAdapter {

    private OnClickListener clickListener = null;

    /**
     * This constructor also switches to the layout that carries a button; the other keeps the base
     * class's layoutRes and has no external listener.
     */
    public DayExpandableAdapter(Context context, Date startDate, int fetchMode, ExpandableListView expandableList, OnClickListener listener) {
        super(context, startDate, fetchMode, expandableList, 0, false);
        this.clickListener = listener;
        layoutRes = R.layout.stundeninfo_expandable_button_list_item;
    }

    public DayExpandableAdapter(Context context, Date startDate, int fetchMode, ExpandableListView expandableList) {
        super(context, startDate, fetchMode, expandableList, 0, false);
    }

    @Override
    public Adapter createChildAdapter(int groupId, int groupPosition) {
        HourRecording rec = new HourRecording(Integer.valueOf(groupId), false, false);

        TimesheetRecord group = (TimesheetRecord) getGroup(groupPosition);
        ChildAdapterGroup adapterGroup = new ChildAdapterGroup(context);

        // For days that are not countable, a site section is added only when employee times exist,
        // so such a day without times expands to an empty ChildAdapterGroup.
        if (group.isCountable()) {
            ValueList<Activity2> orders = rec.getOrders();
            adapterGroup.addAdapter(ChildAdapterGroup.AdapterType.STUNDENAUFTRAEGE, new HourAdapter(
                    context, 0, orders));

        } else {

            if (rec.getTimesForEmployees().size() > 0) {
                Cursor siteCursor = this.getCursorForIds(rec.getEmployeeIdsInUse());
                adapterGroup.addAdapter(ChildAdapterGroup.AdapterType.BAUSTELLEN, new SiteAdapter(context, siteCursor, groupId));
            }

        }
        return adapterGroup;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View result;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; recycled headers are rebound in full below.
            result = infalInflater.inflate(getGroupLayout(), null);
        } else {
            result = convertView;
        }

        TimesheetRecord group = (TimesheetRecord) getGroup(groupPosition);

        SimpleDateFormat formatter = new SimpleDateFormat("E, dd.MM.yyyy",
                Locale.getDefault());
        TextView mainView = (TextView) result.findViewById(R.id.Text1Header);
        mainView.setText(formatter.format(group.getStartDate()));
        // The drawable is cleared explicitly in the else branch because a recycled header may
        // still carry the marker from another day.
        if (group.getLevel() > 0)
            mainView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);
        else
            mainView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        TextView summendetails = (TextView) result.findViewById(R.id.Text2Header);
        // With an end time, the detailed format gets duration, end text and start text as
        // arguments 0, 1 and 2; otherwise the short format gets only the duration.
        if (group.getEndTimeText().length() > 0) {
            summendetails.setText(MessageFormat.format(
                    context.getResources().getString(
                            R.string.format_MitarbeiterCountErfassungDetails), group.getDuration(),
                    group.getEndTimeText(), group.getStartTimeText()));
        } else
            summendetails.setText(MessageFormat.format(
                    context.getResources().getString(
                            R.string.format_MitarbeiterCountErfassung), group.getDuration()));

        ImageView imgWithPopup = (ImageView) result.findViewById(R.id.menulistImage);
        if (imgWithPopup != null) {
            imgWithPopup.setOnClickListener(this);
            // The record travels in the tag so the shared click handler can tell which day's menu
            // was tapped.
            imgWithPopup.setTag(group);
        }

        result.setTag(Integer.valueOf(group.getId()));

        return result;
    }

    @Override
    public Cursor queryDays(Date startDate, Date endDate) {
        Cursor cursor = null;
        try {
            // Any database failure is logged and null is returned.
            cursor = AppState.getDatabase().queryTimeEntries(startDate, endDate, false, true);
        } catch (Exception ex) {
            Log.e("bau-mobil", BaseExpandableAdapter.TAG + " getStundenErfassungMain:" + ex.getMessage(), ex);
        }
        return cursor;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Builds the child adapter on first demand, as expansion would, so the view type can be
        // read; only children of view type 100 are selectable.
        if (groups.get(groupPosition).getAdapter() == null)
            groups.get(groupPosition).setAdapter(createChildAdapter(groups.get(groupPosition).getId(), groupPosition));

        if (groups.get(groupPosition).getAdapter().getItemViewType(childPosition) == 100)
            return true;
        else
            return false;
    }

    public void removeGroup(int groupId) {

            // Stops at the first record with the id; the break also ends iteration right after a
            // removal, so the list is not walked further once modified.
            for (TimesheetRecord entry : this.groups) {
                if (entry.getId() != groupId)
                    continue;

                // The database decides whether the day may go; if not, the list is left as it is
                // but is still reloaded below.
                if (AppState.getDatabase().isRemovable(groupId)) {
                    this.groups.remove(entry);
                }
                break;
            }
            this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {

        // Every change notification replaces the in-memory groups with a fresh load for the
        // current start date and day count, so edits made only to groups do not survive it.
        this.groups = loadDays(getStartDate(), getDayCount());
        super.notifyDataSetChanged();
    }

    protected Cursor getCursorForIds(ArrayList<Integer> ids) {
        return AppState.getDatabase().getCursorForIds(ids);
    }

    @Override
    public void onClick(View v) {
        // The external listener, if any, runs before the base class handling.
        if (clickListener != null)
            clickListener.onClick(v);

        super.onClick(v);
    }
}
