package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import app.model.ResultCallback;
import state.AppState;

import java.util.ArrayList;

/**
 * The bill of quantities (Leistungsverzeichnis) as a tree: titles as groups, their positions as
 * children. With a selection list given, tapping a position selects or deselects it (by its
 * PosNr_Gesamt) and a whole title can be selected at once; the owner is told of every change.
 */
public class LeistungTreeAdapter extends SimpleCursorTreeAdapter implements ExpandableListView.OnChildClickListener {

	/**
	 * ARGB with alpha 0x40 of 0xFF, so the row behind the tint shows through.
	 */
	private static final int SELECTED_COLOR = 0x4033B5E5;

	private String searchText = null;
	private ArrayList<String> selectedPositions = null;
	private int projectId = 0;
	private ResultCallback owner = null;

	/**
	 * @param cursor            the titles: _id and the groupFrom columns
	 * @param search            text the positions are filtered by, or null
	 * @param selectedPositions the selected positions (PosNr_Gesamt), or null when nothing can be selected
	 * @param projectId         the construction site (or LV) the positions belong to
	 * @param parentId          the node the titles were read under (the screen reads the titles itself)
	 * @param lvId              the LV the selection is made for (the screen keeps it)
	 */
	public LeistungTreeAdapter(Context context, Cursor cursor, int collapsedGroupLayout, int expandedGroupLayout,
			String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo,
			String search, ArrayList<String> selectedPositions, int projectId, int parentId, int lvId) {
		super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		this.searchText = search;
		// The list given here is changed in place, and this same list object is handed to the
		// owner.
		this.selectedPositions = selectedPositions;
		this.projectId = projectId;
	}

	/** The one told of selection changes (with the list of selected positions). */
	public void setOwner(ResultCallback owner) {
		this.owner = owner;
	}

	/** Lets taps on the list's positions change the selection. */
	public void attachTo(ExpandableListView list) {
		list.setOnChildClickListener(this);
	}

	public ArrayList<String> getSelectedPositions() {
		return selectedPositions;
	}

	/**
	 * Selects all positions of a title, or deselects them when all are selected already.
	 */
	public void selectGroup(int groupPosition) {
		if (selectedPositions == null)
			return;
		ArrayList<String> positions = new ArrayList<String>();
		for (int i = 0; i < getChildrenCount(groupPosition); i++)
			positions.add(getPositionKey(getChild(groupPosition, i)));
		// An empty title counts as fully selected: nothing changes, but the owner is still
		// notified.
		if (selectedPositions.containsAll(positions))
			selectedPositions.removeAll(positions);
		else {
			// Only missing positions are added, so the list never holds a position twice.
			for (String p : positions)
				if (!selectedPositions.contains(p))
					selectedPositions.add(p);
		}
		// false keeps the children cursors and only rebinds the rows, so the selection shows
		// without querying again.
		notifyDataSetChanged(false);
		notifyOwner();
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		int parent = groupCursor.getInt(groupCursor.getColumnIndex("_id"));
		try {
			// The search text filters the positions. A failing query returns null instead of
			// throwing.
			return AppState.getDatabase().fetchLvChildren(projectId, parent, searchText);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		super.bindChildView(view, context, cursor, isLastChild);
		boolean selected = selectedPositions != null && selectedPositions.contains(getPositionKey(cursor));
		// Both states are set because rows are recycled and would otherwise keep an old
		// background.
		view.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (selectedPositions == null)
			return false;
		String key = getPositionKey(getChild(groupPosition, childPosition));
		if (selectedPositions.contains(key))
			selectedPositions.remove(key);
		else
			selectedPositions.add(key);
		notifyDataSetChanged(false);
		notifyOwner();
		return true;
	}

	private String getPositionKey(Cursor position) {
		// getChild returns the child cursor moved to that position, so the key is read from the
		// tapped position.
		return position.getString(position.getColumnIndex("PosNr_Gesamt"));
	}

	private void notifyOwner() {
		if (owner != null)
			owner.onResult(selectedPositions);
	}
}
