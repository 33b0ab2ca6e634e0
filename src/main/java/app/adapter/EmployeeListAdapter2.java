/*
 * Binds employee rows from a cursor into list and spinner views, showing the name and the _id. A
 * row can also show a checkbox whose state is mirrored in a shared list of checked ids. The first
 * case-insensitive match of a filter string in the name is highlighted. In checkbox mode, clicks
 * on a box or a row update the checked-id list and pass the whole list to each registered
 * ResultCallback. Otherwise, clicks and long clicks resolve the row's position tag to its _id and
 * report it to each SelectionListener.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.OnSelectListener;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.TouchGestureListener;
import state.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EmployeeListAdapter2 extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnTouchListener, OnSelectListener
{
	/**
	 * Row layout that getView inflates itself when no recycled view is given.
	 */
	private int layoutResId;
	/**
	 * Only set through setDropDownViewResource, so that call must come before getDropDownView
	 * inflates a row.
	 */
	private int dropDownLayoutResId;

	private Context context;
	/**
	 * Kept apart from the superclass cursor. getView, getDropDownView and findPositionById all
	 * move it, so its position afterwards is the last row they touched.
	 */
	private Cursor cursor;
	private GestureDetector gestureDetector;
	private OnSelectListener positionListener = null;
	/**
	 * Holds the caller's list itself, so the adds and removes in onClick are visible to the
	 * caller. When it is null, rows show no checkbox state and clicks are reported by position
	 * instead.
	 */
	private ArrayList<Integer> checkedIds = null;
	private String filter = null;
	/**
	 * Only set below Lollipop (see setTextColors); null leaves the layout's own colours.
	 */
	private ColorStateList textColors = null;

	private List<SelectionListener> checkListeners = new LinkedList<SelectionListener>();
	private List<ResultCallback> selectionListeners = new LinkedList<ResultCallback>();

	/**
	 * The GestureDetector constructor without a Context is deprecated, hence the suppression. The
	 * detector is given a TouchGestureListener built around this adapter.
	 */
	@SuppressWarnings("deprecation")
	public EmployeeListAdapter2(
			Context context, int itemLayout, Cursor cursor, String[] from, int[] to, ArrayList<Integer> checkedIds) 
	{
		super(context, itemLayout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
		this.layoutResId = itemLayout;
		this.checkedIds = checkedIds;
		gestureDetector = new GestureDetector(new TouchGestureListener(this));
	}

	/**
	 * Also takes a filter string for highlighting. This constructor creates no gesture detector,
	 * so onTouch returns false for rows from this adapter.
	 */
	public EmployeeListAdapter2(
			Context context, int itemLayout, Cursor cursor, String[] from, int[] to, ArrayList<Integer> checkedIds, String extra) 
	{
		super(context, itemLayout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
		this.layoutResId = itemLayout;
		this.checkedIds = checkedIds;
		this.filter = extra;
	}

	public void addSelectionListener(ResultCallback cb)
	{
		// Duplicate callbacks are ignored, so each one is called once per change.
		if (!selectionListeners.contains(cb)) selectionListeners.add(cb);
	}

	public void addCheckListener(SelectionListener listener)
	{
		// No duplicate check here, unlike addSelectionListener, so a listener added twice is
		// called twice per event.
		checkListeners.add(listener);	
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor)
	{
		super.bindView(v, context, cursor);
		// Rows bound through the superclass path also feed their touches to this adapter's
		// onTouch.
		v.setOnTouchListener(this);
	}

	/**
	 * Scans linearly from the first row, comparing the _id column, and returns the cursor position
	 * of the first match. It returns -1 for ids of zero or below, for an empty cursor or for no
	 * match. Example: rows with _id 7, 3, 9 and id 3 give 1. The cursor is left on the match or
	 * past the last row.
	 */
	public int findPositionById(int id)
	{
		if (id > 0)
		{
			if (cursor.moveToFirst())
			{
				// moveToNext past the last row sets the position to getCount, which ends the loop.
				while(cursor.getPosition() < cursor.getCount())
				{
					if (cursor.getInt(cursor.getColumnIndex("_id")) == id)
					{
						return cursor.getPosition();
					}
					cursor.moveToNext();
				}
			}
		}
		return -1;
	}

	protected void notifySelectionListeners(Object value)
	{
		Iterator<ResultCallback> iter = this.selectionListeners.iterator();
		while (iter.hasNext())
		{
			ResultCallback cb = (ResultCallback) iter.next();
			cb.onResult(value);
		}
	}

	/**
	 * Resolves the row at index to its _id and calls every SelectionListener with the index, the
	 * long-click flag and that id.
	 */
	protected void notifyCheckChanged(Integer index, boolean longClick)
	{
		// getItem returns the adapter's cursor moved to index; the cast requires a SQLite-backed
		// cursor.
		SQLiteCursor cursor = (SQLiteCursor) this.getItem(index);
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		Iterator<SelectionListener> iter = this.checkListeners.iterator();
		while (iter.hasNext())
		{
			SelectionListener cb = (SelectionListener) iter.next();
			cb.onItemSelected(index,longClick,id);
		}	
	}

	public void setTextColors(ColorStateList textColors)
	{
		// From Lollipop on the call has no effect and views keep their layout colours.
		int os = android.os.Build.VERSION.SDK_INT;
		if (os < android.os.Build.VERSION_CODES.LOLLIPOP) this.textColors = textColors;
	}

	public void setPositionListener(OnSelectListener listener)
	{
		this.positionListener = listener;		
	}

	@Override
	public int getCount() 
	{
		// Any exception from the superclass count is turned into zero rows, so the list shows
		// empty instead of failing.
		int ncount = 0;
		try 
		{
			ncount = super.getCount();
		} 
		catch (Exception e) 
		{
			ncount = 0;
		}
		return ncount;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(dropDownLayoutResId, null);
		}
		convertView.setTag(position);
		convertView.setClickable(false);

		// Moves the shared cursor; both text views below read from this row.
		this.cursor.moveToPosition(position);

		TextView tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
		tv.setText(this.cursor.getString(this.cursor.getColumnIndex("MitarbeiterName")));

		tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Nummer);
		tv.setText(this.cursor.getString(this.cursor.getColumnIndex("_id")));

		// Below Lollipop both texts get the dialog state colours. tv still points at the number
		// view, so the name view is looked up again.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) 
		{
			ColorStateList stateColorList = AppUtils.getColorStateList(context, R.color.dialog_textcolors);
			tv.setTextColor(stateColorList);
			tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
			tv.setTextColor(stateColorList); 
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, null);
			// Click listeners are attached only when the view is created and only outside a
			// Spinner. Recycled views keep the listeners they were first given.
			if (!(parent instanceof Spinner))
			{
				convertView.setOnLongClickListener(this);
				convertView.setOnClickListener(this);
			}
		}
		else
		{
			convertView.setTag(position);
		}

		// onClick and onLongClick read this position tag to find the row.
		convertView.setTag(position);
		this.cursor.moveToPosition(position);
		TextView tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
		if (textColors != null) tv.setTextColor(textColors);
		// The SPANNABLE buffer lets the filter highlight below cast getText to Spannable.
		tv.setText(this.cursor.getString(this.cursor.getColumnIndex("MitarbeiterName")), TextView.BufferType.SPANNABLE);

		if (checkedIds != null)
		{
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.mitarbeiter_list_checkbox);
			if (cb != null)
			{
				if (textColors != null) cb.setTextColor(textColors);
				// The checkbox tag is the row's _id, not its position, so onClick adds and removes
				// ids in checkedIds.
				cb.setTag(this.cursor.getInt(this.cursor.getColumnIndex("_id")));
				cb.setOnClickListener(this);
				// The checked state is taken from the id list on every bind, because a recycled
				// view still carries the previous row's state.
				cb.setChecked(checkedIds.contains(this.cursor.getInt(this.cursor.getColumnIndex("_id"))));
			}
		}
		else 
		{
			// Without checkboxes the row sends its touches to the gesture detector instead.
			convertView.setOnTouchListener(this);
		}

		if (filter != null && filter.length() > 0)
		{
			// Only the first match is marked. Example: filter "an" on "Hans Jansen" is found at
			// index 1, so characters 1 to 3 turn red and bold.
			int chPos = tv.getText().toString().toLowerCase().indexOf(filter.toLowerCase());
			if (chPos >= 0)
			{
				Spannable sp = (Spannable) tv.getText();
				sp.setSpan(new ForegroundColorSpan(Color.RED), chPos, chPos+filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), chPos, chPos+filter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// The number view is optional in the row layout.
		tv = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Nummer);
		if (tv != null)
		{
			tv.setText(this.cursor.getString(this.cursor.getColumnIndex("_id")));
			if (textColors != null) tv.setTextColor(textColors);
		}
		return convertView;
	}

	@Override
	public void onSelect(int position)
	{
		// Passes the position on to the listener set through setPositionListener, if there is one.
		if (this.positionListener != null) this.positionListener.onSelect(position);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent)
	{
		return super.newDropDownView(context, cursor, parent);
	}

	@Override
	public void onClick(View v) 
	{	
		// In checkbox mode, a click on the box itself uses the box's new state. A row click
		// toggles the row's first CheckBox child only when the toggle-on-row-click setting is on,
		// and treats the row as a LinearLayout.
		if (this.checkedIds != null)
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

			// The tag holds the _id set in getView. The Integer cast makes remove delete that
			// value, not the element at that index.
			if (cb!=null)
			{
				if (cb.isChecked())
				{
					this.checkedIds.add((Integer)cb.getTag());
				}
				else
				{
					this.checkedIds.remove((Integer)cb.getTag());
				}
			}
			// Listeners get the whole list even when nothing changed, for example after a row
			// click with the setting off.
			notifySelectionListeners(this.checkedIds);
		}
		else
		{
			// Without checkboxes the tag is the row position, reported as a plain click with
			// longClick false.
			if (v.getTag() != null) notifyCheckChanged((Integer) v.getTag(), false);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) 
	{
		Log.i("test", "test");
	}

	@Override
	public boolean onLongClick(View v) 
	{
		// Returns false, so the long click is reported as not consumed.
		if (v.getTag()!=null) notifyCheckChanged((Integer) v.getTag(), true);
		return false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the first constructor creates the detector.
		if (gestureDetector != null)
		{
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public void setDropDownViewResource(int resource)
	{
		// Stored before being passed on, so getDropDownView can inflate this layout itself.
		dropDownLayoutResId = resource;
		super.setDropDownViewResource(resource);
	}
}
