/*
 * Builds an expandable list whose groups are the distinct catalog entries of the selected
 * positions, sorted by ascending level. Each group creates a ChecklistCursorAdapter on first use,
 * filled with the positions at that group's level. Child views, counts and items are all taken
 * from that adapter. notifyDataSetChanged rebuilds the groups from selectedPositions before the
 * list redraws.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.ValueList;
import app.model2.CatalogEntry;
import state.AppState;
import de.bravonor.baumobil.R;
import de.bravonor.customclass.SelectedLVPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PositionExpandableAdapter extends BaseExpandableListAdapter implements View.OnLongClickListener, View.OnClickListener {

    protected static final String logTag = PositionExpandableAdapter.class.getSimpleName() + ",";
    protected int groupLayoutId;
    /**
     * Holds the caller's list itself, so later changes by the caller show up at the next
     * notifyDataSetChanged.
     */
    protected ArrayList<SelectedLVPosition> selectedPositions = new ArrayList<>();
    private int projectId;
    private String searchText = null;
    private List<SelectionListener> listeners = new LinkedList<>();
    private List<ResultCallback> changeListeners = new LinkedList<>();
    protected ValueList<CatalogEntry> groupList = new ValueList<>(this);
    private Context context = null;

    /**
     * Sorts by level in ascending order; for example, an entry at level 1 comes before one at
     * level 3.
     */
    Comparator<CatalogEntry> positionComparator = new Comparator<CatalogEntry>() {
        @Override
        public int compare(CatalogEntry o1, CatalogEntry o2) {
            return o1.level - o2.level;
        }
    };

    /**
     * Leaves context null, the layout id 0 and the group list empty.
     */
    public PositionExpandableAdapter() {

    }

    public PositionExpandableAdapter(Context context, ArrayList<SelectedLVPosition> positions, int projectId) {
        this.context = context;
        selectedPositions = positions;
        this.projectId = projectId;
        groupLayoutId = R.layout.stundeninfo_expandable_list_item;
        groupList = buildGroups(positions);
    }

    /**
     * Selection listeners are copied into the child adapter only at creation; listeners added
     * later do not reach child adapters that already exist.
     */
    public Adapter createChildAdapter(int level) {
        Log.i("bau-mobil", logTag + ",CreateNewAdapter:" + String.valueOf(level));
        Cursor cursor = AppState.getDatabase().queryPositions(selectedPositions, projectId, level);
        // Calling getCount() makes the cursor run its query now, before the adapter is built.
        cursor.getCount();
        int[] layoutTo = new int[]{R.id.LV_posNummer, R.id.LV_posText};
        String[] from = new String[]{"PosNr_Gesamt", "Bezeichnung"};
        ChecklistCursorAdapter adapter2 = new ChecklistCursorAdapter(context, R.layout.leistungverzeichnis_item, cursor, from, layoutTo, null);
        for (SelectionListener l : listeners)
            adapter2.addClickListener(l);
        return adapter2;
    }

    public ValueList<CatalogEntry> buildGroups(ArrayList<SelectedLVPosition> pos) {
        ValueList<CatalogEntry> items = new ValueList(this);
        for (SelectedLVPosition selected : pos) {
            // Entries are deduplicated by position id, so several selected positions with the same
            // position give one group.
            if (!items.containsId(selected.position))
                items.add(AppState.getDatabase().getCatalogEntry(selected.position));
        }
        Collections.sort(items, positionComparator);

        return items;
    }

    public void addListener(SelectionListener l) {
        listeners.add(l);
    }

    public int getGroupLayoutId() {
        return groupLayoutId;
    }

    protected void notifyListeners(Integer index, boolean longClick) {
        for (SelectionListener l : listeners)
            l.onItemSelected(null, longClick, index);

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getChild, getChildrenCount and isChildSelectable each create the group's child adapter
        // on first use. getChildView relies on one of them having already done so.
        if (groupList.get(groupPosition).getAdapter() == null)
            groupList.get(groupPosition).setAdapter(createChildAdapter(groupList.get(groupPosition).level));
        return groupList.get(groupPosition).getAdapter().getItem(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The child adapter builds the row. This adapter then takes over its click, and its own
        // onClick does nothing.
        View view = groupList.get(groupPosition).getAdapter().getView(childPosition, convertView, parent);
        view.setOnClickListener(this);
        // makes sure the child adapter of the group exists
        if (view.findViewById(R.id.LayoutItem) != null)
            isChildSelectable(groupPosition, childPosition);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupList.get(groupPosition).getAdapter() == null)
            groupList.get(groupPosition).setAdapter(createChildAdapter(groupList.get(groupPosition).level));
        Log.i("bau-mobil", logTag + ",getChildrenCount:" + String.valueOf(groupList.get(groupPosition).getAdapter().getCount()));
        return groupList.get(groupPosition).getAdapter().getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Guards against a null groupList; getGroupCount does not.
        return (groupList != null ? groupList.get(groupPosition) : null);
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is simply the group's position.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        View v = view;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(getGroupLayoutId(), null);
        }
        CatalogEntry o = ((CatalogEntry) getGroup(groupPosition));
        TextView text = (TextView) v.findViewById(R.id.Text1Header);
        text.setText(o.title);
        // The row and its image are tagged with the CatalogEntry object itself, not an index.
        v.setTag(o);
        ImageView img = (ImageView) v.findViewById(R.id.menulistImage);
        if (img != null) {
            img.setOnClickListener(this);
            img.setTag(o);
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        if (groupList.get(groupPosition).getAdapter() == null)
            groupList.get(groupPosition).setAdapter(createChildAdapter(groupList.get(groupPosition).level));
        // A child is selectable only when its adapter returns a non-null item for that position.
        return (groupList.get(groupPosition).getAdapter().getItem(childPosition) != null);
    }

    @Override
    public void notifyDataSetChanged() {
        // The groups are rebuilt before the base class tells the list to redraw, so the redraw
        // reads the new groups.
        groupList = buildGroups(selectedPositions);
        super.notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null)
            notifyListeners((Integer) v.getTag(), true);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
