package app.adapter;

import android.content.Context;
import android.database.Cursor;

import state.AppState;

public class ChildCursorTreeAdapter extends EmployeeTreeAdapter {
	private int detailLevel = 3;
	public ChildCursorTreeAdapter (Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo,
			int childLayout, String[] childFrom, int[] childTo,String filter,int detailLevel) {
		super(context, cursor, groupLayout, groupFrom, groupTo,childLayout, childFrom, childTo,filter);
		// Forwarded unchanged to queryChildren for every group that is opened.
		this.detailLevel = detailLevel;
	}

	// the following method is called when the expandable
	// group is clicked open (for the first time)
	@Override
	protected Cursor getChildrenCursor (Cursor groupCursor) {
		// given the group, we need to return a cursor 
		// with all the children in that group
		Cursor retval = null;
		try {
		  // Column 0 of the group row is the group key. Any exception leaves the result null, and
		  // a null cursor shows the group with no children.
		  retval = AppState.getDatabase().queryChildren(groupCursor.getString(0),filter,detailLevel);
		}
		catch (Exception e) {
		}
		return retval;
	}
}
