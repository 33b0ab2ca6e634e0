/*
 * Shows employees as an expandable tree. Group rows come from the given cursor, and each group's
 * children are loaded from the app database. A child list is either the employees in the
 * checked-id list or the group's employees matching the filter. Child rows show the name and _id,
 * an optional checkbox tied to the shared checkedIds list, and a red bold mark on the first filter
 * match in the name. In checkbox mode a child click notifies every registered ResultCallback with
 * the full checked-id list; otherwise it sends the child's _id. A group with no children hides its
 * expand indicator.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import state.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EmployeeTreeAdapter extends SimpleCursorTreeAdapter implements View.OnClickListener, View.OnTouchListener
{
	private Context context = null;
	private int childLayoutResId;
	/**
	 * Also passed to the database when a group's children are loaded, so it both narrows the
	 * children and marks the match.
	 */
	protected String filter = null;
	private ColorStateList textColors = null;
	private List<ResultCallback> listeners = new LinkedList<ResultCallback>();

	/**
	 * Null until setCheckedIds is called. While it is null, children show no checkbox state and
	 * clicks report the single child id.
	 */
	private ArrayList<Integer> checkedIds = null;
	private static final int[] EMPTY_STATE_SET = {};
	private static final int[] EXPANDED_STATE_SET = { android.R.attr.state_expanded };
	/**
	 * Indexed by isExpanded: 0 gives no states (collapsed), 1 gives state_expanded; getGroupView
	 * applies the chosen set to the indicator drawable.
	 */
	private static final int[][] GROUP_INDICATOR_STATES = {EMPTY_STATE_SET, EXPANDED_STATE_SET};

	public EmployeeTreeAdapter(
			Context context, Cursor cursor, int groupLayout, String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom, int[] childTo, String extra) 
	{
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		this.context = context;
		filter = extra;
		this.childLayoutResId = childLayout;
	}

	/**
	 * Removes all callbacks; later clicks notify nobody until addListener is called again.
	 */
	public void clearListeners()
	{
		if (listeners != null) listeners.clear();
	}

	public void addListener(ResultCallback cb)
	{
		// Duplicate callbacks are ignored, so each one is called once per click.
		if (!listeners.contains(cb)) listeners.add(cb);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
	{
		super.bindChildView(view, context, cursor, isLastChild);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
	{
		super.bindGroupView(view, context, cursor, isExpanded);
	}

	protected void notifyListeners(Object value)
	{
		Iterator<ResultCallback> iter = this.listeners.iterator();
		while (iter.hasNext())
		{
			ResultCallback cb = (ResultCallback) iter.next();
			cb.onResult(value);
		}
	}

	/**
	 * Stores the caller's list itself. Checkbox clicks add and remove ids in it, and
	 * getChildrenCursor reads it for the group flagged in column 2.
	 */
	public void setCheckedIds(ArrayList<Integer> ids)
	{
		this.checkedIds = ids;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent)
	{
		// getChild returns the group's children cursor moved to this child.
		final Cursor childCursor = getChild(groupPosition, childPosition);

		if (convertView == null) 
		{

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(childLayoutResId, null);


			// Padding and the click listener are set only on new views outside a Spinner; recycled
			// views keep what they got when created.
			if (!(parent instanceof Spinner))
			{
				convertView.setPadding(15, 0, 0, 0); 
				convertView.setOnClickListener(this);
			}
		}

		// The row tag is the child's _id, which onClick reports when checkboxes are off.
		convertView.setTag(childCursor.getInt(childCursor.getColumnIndex("_id")));

		TextView tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
		if (textColors != null) tv.setTextColor(textColors);
		// The SPANNABLE buffer lets the filter highlight below cast getText to Spannable.
		tv.setText(childCursor.getString(childCursor.getColumnIndex("MitarbeiterName")), TextView.BufferType.SPANNABLE);

		if (checkedIds != null)
		{

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.mitarbeiter_list_checkbox);
			if (cb!=null)
			{
				if (textColors != null) cb.setTextColor(textColors);
				cb.setTag(childCursor.getInt(childCursor.getColumnIndex("_id")));
				cb.setOnClickListener(this);
				// The checked state is reset from the id list on every bind, because recycled
				// views keep the previous child's state.
				cb.setChecked(checkedIds.contains(childCursor.getInt(childCursor.getColumnIndex("_id"))));
			}
		}
		else 
		{
			convertView.setOnTouchListener(this);
		}

		if (filter != null && filter.length() > 0 )
		{
			// Marks only the first case-insensitive match. Example: filter "ma" on "Thomas" is
			// found at index 3, so characters 3 to 5 are marked.
			int chPos = tv.getText().toString().toLowerCase().indexOf(filter.toLowerCase());
			if (chPos >= 0)
			{
				Spannable sp = (Spannable) tv.getText();
				sp.setSpan(new ForegroundColorSpan(Color.RED), chPos, chPos+filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), chPos, chPos+filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Nummer);
		if (tv != null) 
		{
			tv.setText(childCursor.getString(childCursor.getColumnIndex("_id")));
			if (textColors != null) tv.setTextColor(textColors);
		}
		return convertView;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) 
	{
		try{
			if (groupCursor.getInt(2) == 1)
			{
				return AppState.getDatabase().getEmployeesByIds(checkedIds);
			}
			else
			{
				return AppState.getDatabase().getEmployeesByGroup(groupCursor.getString(0), filter);
			}
		} catch (Exception e) {
			return null;
		}
	}
	@Override
	public int getGroupType(int groupPosition)
	{
		return super.getGroupType(groupPosition);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent)
	{
		View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);

		View indicator = v.findViewById(R.id.explist_indicator);
		if (indicator != null)
		{
			ImageView exindicator = (ImageView) indicator;
			// getChildrenCount goes through this group's children cursor, so an empty group hides
			// the indicator entirely.
			int count = getChildrenCount(groupPosition);
			if (count == 0)
			{
				exindicator.setVisibility(View.GONE);
			}
			else
			{
				exindicator.setVisibility(View.VISIBLE);
				int stateSetIndex = (isExpanded ? 1 : 0);
				Drawable outStateDrawable = exindicator.getDrawable();
				// Sets the drawable's state so a state-list drawable shows the matching image;
				// isExpanded true picks index 1, the expanded set.
				outStateDrawable.setState(GROUP_INDICATOR_STATES[stateSetIndex]);
			}
		}		
		return v;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return super.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean isEmpty()
	{
		return super.isEmpty();
	}

	@Override
	public View newGroupView(Context context, Cursor cursor, boolean isExpanded,
			ViewGroup parent)
	{
		return super.newGroupView(context, cursor, isExpanded, parent);
	}

	@Override
	public void onClick(View v)
	{
		// Same toggle rules as the list adapter: a box uses its new state, and a row toggles its
		// first CheckBox child only when the row-click setting is on.
		if (checkedIds != null)
		{
			CheckBox cb = null;
			if (v instanceof CheckBox)
			{
				cb = ((CheckBox) v);
			}
			else
			{
				if(AppState.getSettings().isToggleOnRowClick())
				{
					LinearLayout ll = ((LinearLayout) v);
					for (int i = 0; i < ll.getChildCount(); i++)
					{
						if (ll.getChildAt(i) instanceof CheckBox)
						{
							cb = (CheckBox) ll.getChildAt(i);
							break;
						}
					}
					cb.toggle();
				}
			}

			if (cb!=null)
			{
				if (cb.isChecked())
				{
					// The tag is the child's _id. The Integer cast makes remove delete that value
					// rather than an index.
					checkedIds.add((Integer)cb.getTag());
				}
				else
				{
					checkedIds.remove((Integer)cb.getTag());
				}
			}
			notifyListeners(checkedIds);
		}
		else
		{
			// Without checkboxes, callbacks get the row tag, which is the child's _id set in
			// getChildView.
			notifyListeners(v.getTag());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so touches are never consumed here and normal click handling goes on.
		return false;
	}
}
