/*
 * Shows a two-level tree from database cursors: the group cursor is passed in, and each group's
 * children are queried from the app database using the group's first column, the search text and
 * the checked-id list. Child rows and their checkboxes are tagged with the child's id from column
 * 0. When a checked-id list was given, clicks add or remove ids in that list and report the whole
 * list to change listeners. When no list was given, clicks pass the tag id to selection listeners.
 * Long clicks always go to selection listeners.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import app.model.ResultCallback;
import app.model.SelectionListener;
import state.AppState;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CheckableTreeAdapter extends SimpleCursorTreeAdapter implements View.OnLongClickListener, View.OnClickListener {

    private static final int[] emptyState = new int[0];
    private static final int[] expandedState = new int[]{android.R.attr.state_expanded};
    /**
     * Index 0 is the collapsed (empty) state set and index 1 the expanded one; getGroupView picks
     * the index from isExpanded.
     */
    private static final int[][] indicatorStates = new int[][]{emptyState, expandedState};
    /**
     * The caller's own list is kept, not a copy, so the add and remove calls in onClick change the
     * caller's list. A null list switches clicks to plain selection mode.
     */
    private ArrayList<Integer> checkedIds = null;
    /**
     * Passed as the text filter to queryChildren for every group.
     */
    private String searchText = null;
    private List<SelectionListener> listeners = new LinkedList<SelectionListener>();
    private List<ResultCallback> changeListeners = new LinkedList<ResultCallback>();

    public CheckableTreeAdapter(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo, ArrayList<Integer> checkState) {
        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        checkedIds = checkState;
    }

    public void addChangeListener(ResultCallback l) {
        // Change listeners are added only once, while addListener accepts duplicates.
        if (changeListeners.contains(l) == false)
            changeListeners.add(l);
    }

    public void addListener(SelectionListener s) {
        listeners.add(s);
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        super.bindChildView(view, context, cursor, isLastChild);
        // Column 0 of the child cursor is the child id; it is boxed to an Integer here and cast
        // back in onClick and onLongClick.
        int Id = cursor.getInt(0);
        view.setTag(Id);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.list_checkbox);
        if (checkbox != null) {
            checkbox.setTag(Id);
            // Child views are recycled, so the check mark is set again from checkedIds on every
            // bind.
            checkbox.setChecked(checkedIds.contains(Id));
        }
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        super.bindGroupView(view, context, cursor, isExpanded);
    }

    protected void notifySelection(Object item) {
        for (ResultCallback l : changeListeners)
            l.onResult(item);
    }

    protected void notifyListeners(Integer groupPosition, boolean longClick) {
        for (SelectionListener l : listeners) {
            // The first argument is always null and the tag id goes in the third position.
            l.onItemSelected(null, longClick, groupPosition);
        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        try {
            // Column 0 of the group row is passed as a string key. Any exception returns null,
            // which the tree adapter treats as a group with no children.
            return AppState.getDatabase().queryChildren(searchText, groupCursor.getString(0), checkedIds);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View result = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        View view = result.findViewById(R.id.explist_indicator);
        if (view != null) {
            ImageView indicate = (ImageView) view;
            indicate.setVisibility(View.VISIBLE);
            int stateSetIndex = (isExpanded ? 1 : 0);
            Drawable drawable = indicate.getDrawable();
            // This switches the indicator's state-list drawable between its collapsed and expanded
            // images.
            drawable.setState(indicatorStates[stateSetIndex]);
        }
        return result;
    }

    @Override
    public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        View result = super.newChildView(context, cursor, isLastChild, parent);
        // The row and its checkbox both send clicks to this adapter, so onClick has to tell them
        // apart with the instanceof check.
        result.setOnClickListener(this);
        CheckBox b = (CheckBox) result.findViewById(R.id.list_checkbox);
        if (b != null) {
            b.setPadding(20, 0, 0, 0);
            b.setOnClickListener(this);
        }

        return result;
    }

    @Override
    public View newGroupView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {

        return super.newGroupView(context, cursor, isLastChild, parent);
    }

    @Override
    public void onClick(View v) {
        CheckBox checkbox = null;
        if (checkedIds != null) {
            if (v instanceof CheckBox)
                checkbox = (CheckBox) v;
            else if (AppState.getSettings().isToggleOnRowClick()) {
                LinearLayout l = (LinearLayout) v;
                for (int i = 0; i < l.getChildCount(); i++) {
                    View c = l.getChildAt(i);
                    if (c instanceof CheckBox) {
                        checkbox = (CheckBox) l.getChildAt(i);
                        break;
                    }
                }
                checkbox.toggle();
            }
            if (checkbox != null) {
                // Example: toggling the checkbox tagged 42 to checked adds 42; unchecking it
                // removes it again.
                if (checkbox.isChecked() == true)
                    checkedIds.add((Integer) checkbox.getTag());
                else
                    checkedIds.remove((Integer) checkbox.getTag());
            }
            // Listeners get the full list after each click, even when no checkbox was found.
            notifySelection(checkedIds);
        } else if (v.getTag() != null)
            notifyListeners((Integer) v.getTag(), false);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getTag() != null)
            notifyListeners((Integer) v.getTag(), true);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public void setViewText(TextView v, String text) {
        super.setViewText(v, text);
    }
}
