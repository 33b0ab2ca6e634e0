/*
 * Binds a two-level cursor tree in which each child row carries a checkbox that mirrors whether
 * its entry is in a shared ValueList of RangeEntry selections. Group rows come from the
 * constructor cursor. Child cursors are queried per group from the group's column 0 and the
 * adapter's parentId. bindChildView tags the row and its checkbox with a RangeEntry made from
 * child column 0 and parentId, and ticks the box when the selection contains that entry. Clicking
 * the checkbox adds or removes the entry; onItemSelected does the same and also passes the updated
 * selection to the ResultCallback observers.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import app.model.RangeEntry;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.ValueList;
import de.bravonor.baumobil.R;
import state.AppState;

import java.util.LinkedList;
import java.util.List;

public class CheckableTreeAdapter2 extends SimpleCursorTreeAdapter implements View.OnClickListener, SelectionListener {

	private int parentId = 0;

	private ValueList<RangeEntry> selection = new ValueList<RangeEntry>(this);
	private List<SelectionListener> listeners = new LinkedList<SelectionListener>();
	private List<ResultCallback> observers = new LinkedList<ResultCallback>();

	public CheckableTreeAdapter2(Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo, int parentId, ValueList<RangeEntry> selection) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);

		this.parentId = parentId;
		// The constructor argument replaces the initial list, and the field holds the caller's own
		// ValueList, so changes made here are seen by the caller.
		this.selection = selection;
	}
	
	public ValueList<RangeEntry> getSelection() {
		return selection;
	}
	
	protected void notifyObservers(Object result) {
		for (ResultCallback callback : observers) {
			callback.onResult(result);
		}
	}
	
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		super.bindChildView(view, context, cursor, isLastChild);
		
		// A new entry is built on every bind from child column 0 and the adapter's parentId.
		RangeEntry entry = new RangeEntry(cursor.getInt(0), parentId);
		view.setTag(entry);
		CheckBox chk = (CheckBox)view.findViewById(R.id.text_checkbox);
		if (chk != null) {
			chk.setTag(entry);
			boolean checked = selection.contains(entry);
			// The checked state is set on every bind, so a recycled view never shows the state of
			// the row it held before.
			chk.setChecked(checked);
			
			Log.d("bau-mobil", " ID: " + entry.toString() + " chkd:" + String.valueOf(checked));
		}
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		super.bindGroupView(view, context, cursor, isExpanded);
	}
	
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		Cursor result = null;

		try {
			// If the query throws, the error is logged and null is returned, which the cursor tree
			// adapter treats as a group with no children.
			result = AppState.getDatabase().queryChildren(groupCursor.getString(0), parentId);
		}
		catch (Exception e) {
			Log.e("bau-mobil", e.getLocalizedMessage());
		}
		
		return result;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
		
		return v;
	}
	
	@Override
	public void onItemSelected(Integer id, boolean checked, Object sender) {
        // The id and checked arguments are not used. The new state is read from the sender
        // checkbox and its tagged entry instead.
        if (selection != null) {
        	CheckBox chk = null;
        	if (sender instanceof CheckBox) {
        		chk = (CheckBox) sender;
        	}

    		if (chk != null) {
    			if (chk.isChecked()) {
    				selection.add((RangeEntry)chk.getTag());
    			}
    			else {
    				selection.remove((RangeEntry)chk.getTag());
    			}
    		}
		
			// Observers are notified even when the sender is not a CheckBox, in which case they
			// receive the selection unchanged.
			notifyObservers(selection);
        }
    }

	@Override
	public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		View v =  super.newChildView(context, cursor, isLastChild, parent);
		
		// Both the row and its checkbox send clicks to onClick, but only clicks on the checkbox
		// change the selection.
		v.setOnClickListener(this);

		CheckBox checked = (CheckBox) v.findViewById(R.id.text_checkbox);
		if (checked != null) {
			checked.setPadding(20, 0, 0, 0);
			checked.setOnClickListener(this);
		}
		
		return v;
	}

	@Override
	public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		View view = super.newGroupView(context, cursor, isExpanded, parent);
	
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// The tag is set in bindChildView, so views that have never been bound are ignored.
		if (v.getTag() != null) {
			if (selection != null) {
				if ((v instanceof CheckBox)) {
					CheckBox chk = (CheckBox) v;
					// The checkbox has already toggled by the time its click listener runs, so
					// isChecked gives the new state.
					if (chk.isChecked()) {
						selection.add((RangeEntry)chk.getTag());
					}
					else {
						// Unlike onItemSelected, this path does not notify observers.
						selection.remove((RangeEntry)chk.getTag());
					}
				}
			}
		}
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		// The position of the group expanded last is kept in shared app state.
		AppState.expandedGroup = groupPosition;
		super.onGroupExpanded(groupPosition);
	}
	
	@Override
	public void setViewText(TextView v, String text) {

		super.setViewText(v, text);
	}
}
