/*
 * Days come from the base constructor, which calls loadDays and, through it, this class's
 * queryDays, so the groups are delivery-note days, not time recordings. When a day is first
 * opened, createChildAdapter turns each row of that day's cost-center query into a TaskEntry and
 * counts the note's positions in a parallel list. A plain NoteAdapter holds these rows, so they
 * have no section headers. Click and long-press listeners are attached to each child row as it is
 * bound. notifyDataSetChanged reloads the days before telling the list.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.model2.CostCenter;
import app.model2.MaterialRecord;
import app.model2.TaskEntry;
import app.model2.TimesheetRecord;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * The days of a range that have material delivery notes (Lieferscheine), one group each; the children are
 * the day's delivery notes as {@link TaskEntry}: index = the note's ID, level = its send state, the
 * receiving cost center and the delivery note number as text. A click on a note's LayoutItem goes to the
 * screen's listener with the entry as tag.
 */
public class MaterialDayAdapter extends BaseExpandableAdapter {

    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener itemLongClickListener = null;

    public MaterialDayAdapter(Context context, Date startDate, int dayCount, ExpandableListView listView, View.OnClickListener childClickListener) {
        // Mode 0 reaches only the base createChildAdapter, which is overridden here, so its value
        // has no effect. queryDays runs inside this call, before the fields of this class are set.
        super(context, startDate, dayCount, listView, 0, false);
        setLayoutRes(R.layout.materialinfo_expandable_list_item);
        // The days are already loaded by now, so nothing during loading may use this listener.
        this.clickListener = childClickListener;
    }

    /** Sets the listener told when a delivery note is long-pressed; its view's tag is {group id, note id, group position}. */
    public void setItemLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public Cursor queryDays(Date startDate, Date endDate) {
        try {
            // loadDays reads columns 0 to 4 of this cursor. A row lacking them throws, is logged
            // and is skipped. A null return gives an empty day list.
            return AppState.getDatabase().queryDeliveryNoteDays(startDate, endDate);
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " queryDays:" + e.getMessage());
        }
        return null;
    }

    @Override
    public Adapter createChildAdapter(int groupId, int groupPosition) {
        TimesheetRecord day = (TimesheetRecord) getGroup(groupPosition);
        ArrayList<TaskEntry> notes = new ArrayList<TaskEntry>();
        ArrayList<Integer> positionCounts = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            // Column 0 is read as the note id, and column 1 as a cost center id used only when the
            // loaded record has no content.
            cursor = AppState.getDatabase().queryDayCostCenters(day.getStartDate());
            // If the query returns null, the exception this throws is caught and logged, and the
            // day shows no notes.
            while (cursor.moveToNext()) {
                MaterialRecord note = new MaterialRecord(Integer.valueOf(cursor.getInt(0)));
                CostCenter receiver = note.getContent() != null ? note.getContent() : new CostCenter(cursor.getInt(1));
                notes.add(new TaskEntry(cursor.getInt(0), receiver, note.getText(), note.getQuantity()));
                // Both lists grow in the same pass, so a note's position count sits at the same
                // index as its entry. NoteAdapter reads it by row position.
                positionCounts.add(note.getEntries() != null ? note.getEntries().size() : 0);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", TAG + " createChildAdapter:" + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }
        // Every row of this adapter has type SELECTABLE_CHILD, so the base getChildView also
        // attaches its long-click handling to each row's LayoutItem.
        return new NoteAdapter(context, notes, positionCounts);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The base call sets the row's click listener and the LayoutItem long-click. The code
        // below then gives the LayoutItem its own click listener.
        View result = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        View item = result.findViewById(R.id.LayoutItem);
        if (item != null) {
            TaskEntry note = (TaskEntry) getChild(groupPosition, childPosition);
            item.setTag(note);
            item.setOnClickListener(clickListener);
            if (itemLongClickListener != null) {
                View name = result.findViewById(R.id.kostenstelle_list_Name);
                if (name != null) {
                    // A new array is built on every bind, so a recycled row's tag always describes
                    // the note it currently shows.
                    name.setTag(new int[]{groups.get(groupPosition).getId(), note.index, groupPosition});
                    name.setOnLongClickListener(itemLongClickListener);
                }
            }
        }
        return result;
    }

    /** The date of the day and whether its delivery notes are sent. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getGroupLayout(), null);
        }
        TimesheetRecord group = groups.get(groupPosition);
        TextView header = (TextView) convertView.findViewById(R.id.Text1Header);
        header.setText(new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault()).format(group.getStartDate()));
        header.setCompoundDrawablesWithIntrinsicBounds(0, 0, group.getLevel() > 0 ? R.drawable.mini_send : 0, 0);
        // The tag is the day's record id, not its position in the list.
        convertView.setTag(Integer.valueOf(group.getId()));
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading first makes getGroupCount report the new days when the list asks. The old
        // records, and the child adapters cached on them, are dropped.
        groups = loadDays(getStartDate(), getDayCount());
        super.notifyDataSetChanged();
    }

    /** The delivery notes of a day: receiving cost center, delivery note number, number of positions. */
    private static class NoteAdapter extends ArrayAdapter<TaskEntry> {

        /**
         * Holds one count per note, in the same order as the notes list passed with it.
         */
        private final ArrayList<Integer> positionCounts;

        NoteAdapter(Context context, ArrayList<TaskEntry> notes, ArrayList<Integer> positionCounts) {
            super(context, R.layout.stundeninfo_kostenstelle_item, notes);
            this.positionCounts = positionCounts;
        }

        @Override
        public int getItemViewType(int position) {
            // The base getChildType maps any non-zero type to 1, so these rows are recycled apart
            // from type 0.
            return SELECTABLE_CHILD;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.stundeninfo_kostenstelle_item, parent, false);
            }
            // A note without a name shows its id. The count is looked up by the same position as
            // the note.
            TaskEntry note = getItem(position);
            ((TextView) row.findViewById(R.id.kostenstelle_list_Name)).setText(note.name != null ? note.name : String.valueOf(note.getId()));
            ((TextView) row.findViewById(R.id.kostenstelle_list_Nummer)).setText(note.text);
            ((TextView) row.findViewById(R.id.kostenstelle_list_Anzahl)).setText(String.valueOf(positionCounts.get(position)));
            return row;
        }
    }
}
