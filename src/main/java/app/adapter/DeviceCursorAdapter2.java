/*
 * Binds rows of a device cursor into a list, with a checkbox for multi-selection, a container icon
 * and red bold highlighting of a filter substring. getView moves the shared cursor to each row and
 * stores the position in the row tag. A click then either toggles that row's _id in selectedIds
 * and passes the whole list to the ResultCallback listeners, or, when no selection list was given,
 * passes the position and _id to the SelectionListeners. Long clicks also go to the
 * SelectionListeners. Touching the container icon looks up the cost center for that _id and may
 * open a dialog.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.fragment.app.FragmentActivity;

import app.model.OnSelectListener;
import app.model.ResultCallback;
import app.model.SelectionListener;
import app.model.TouchGestureListener;
import app.model2.CostCenter;
import state.AppState;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceCursorAdapter2 extends SimpleCursorAdapter implements View.OnLongClickListener, View.OnClickListener,
		View.OnTouchListener, OnSelectListener {

	/**
	 * Prefix for the message logged by iconTouchListener.
	 */
	final static private String TAG = DeviceCursorAdapter2.class.getSimpleName();

	private FragmentActivity activity = null;
	private int layoutRes;
	private GestureDetector gestureDetector;
	/**
	 * Target of onSelect, which this adapter receives as an OnSelectListener; the first
	 * constructor hands the adapter itself to TouchGestureListener.
	 */
	private OnSelectListener listener = null;
	/**
	 * The same cursor given to the superclass, kept so getView can move it to the row being bound.
	 */
	private Cursor cursor;
	/**
	 * The caller's list of checked _id values, changed in place by onClick; null turns off
	 * checkbox mode, and row clicks then go to the row listeners instead.
	 */
	private ArrayList<Integer> selectedIds = null;
	/**
	 * Set only by the second constructor; null or empty turns highlighting off.
	 */
	private String filterText = null;
	private List<SelectionListener> rowListeners = new LinkedList<SelectionListener>();
	private List<ResultCallback> selectionListeners = new LinkedList<ResultCallback>();

	/**
	 * Adding the same callback again is ignored here, unlike addRowListener, where a listener
	 * added twice is called twice.
	 */
	public void addSelectionListener(ResultCallback listener) {
		if (!selectionListeners.contains(listener)) {
			selectionListeners.add(listener);
		}
	}

	public void addRowListener(SelectionListener listener) {
		rowListeners.add(listener);
	}

	/**
	 * In this class the object passed is always the selectedIds list itself, not just the id that
	 * changed.
	 */
	protected void notifySelectionChanged(Object object) {
		for (ResultCallback listener : selectionListeners) {
			listener.onResult(object);
		}
	}

	/**
	 * position comes from a row tag; getItem returns the cursor moved to that position, so _id is
	 * read from that row; the cast needs an SQLite-backed cursor.
	 */
	protected void notifyRowAction(Integer position, boolean longclick) {
		SQLiteCursor cursor = (SQLiteCursor) getItem(position);
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		for (SelectionListener listener : rowListeners) {
			listener.onItemSelected(position, longclick, id);
		}
	}

	public DeviceCursorAdapter2(FragmentActivity activity, int layout, Cursor c,
		String from[], int to[], ArrayList<Integer> checkedItemIds) {
		super(activity, layout, c, from, to);
		this.activity = activity;
		this.layoutRes = layout;
		this.cursor = c;

		this.selectedIds = checkedItemIds;

		// Touch events reach this detector through onTouch; the gesture listener calls back into
		// onSelect.
		gestureDetector = new GestureDetector(new TouchGestureListener(this) );
	}

	public void setRowSelectionListener(OnSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		// A recycled row keeps the listeners set at inflation; only its tag and contents are
		// refreshed below.
		View row = convertView;
		try {

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutRes, null);
				row.setOnLongClickListener(this);
				row.setOnClickListener(this);

			}
			// The position tag is what onClick and onLongClick read back to identify the row.
			row.setTag(Integer.valueOf(position));
			// Every cursor read below depends on this move, because getView replaces the
			// superclass binding.
			cursor.moveToPosition(position);

			if (selectedIds != null) {
				CheckBox checkBox = (CheckBox) row.findViewById(R.id.geraet_list_checkbox);
				if (checkBox != null) {
					// The checkbox tag holds the _id, not the position, so onClick can add or
					// remove the id without the cursor.
					checkBox.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
					checkBox.setOnClickListener(this);
					checkBox.setChecked(selectedIds.contains(cursor.getInt(cursor
						.getColumnIndex("_id"))));
				}
			}
			// SPANNABLE buffers let the filter highlighting below cast getText() to Spannable.
			TextView name = (TextView) row.findViewById(R.id.geraet_list_Bezeichnung);
			name.setText(cursor.getString(cursor.getColumnIndex("GeraeteBezeichnung")),
				BufferType.SPANNABLE);
			TextView number = (TextView) row.findViewById(R.id.geraet_list_Nummer);
			number.setText(cursor.getString(cursor.getColumnIndex("_id")), BufferType.SPANNABLE);

			// set container icon
			if((cursor.getColumnIndex("IsContainer")>0) && (cursor.getInt(cursor.getColumnIndex("IsContainer")) != 0) )	{
				// The icon goes on the number view when the sort-by-number setting is on,
				// otherwise on the name view; that view's tag carries the _id for
				// iconTouchListener.
				if (!AppState.getSettings().isSortGeraetByNumber()) {
					name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_container2, 0);
					name.setCompoundDrawablePadding(3);
					name.setOnTouchListener(iconTouchListener);
					name.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				} else {
					number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_container2, 0);
					number.setCompoundDrawablePadding(3);
					number.setOnTouchListener(iconTouchListener);
					number.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				}
			}else{
				// Both views are cleared because rows are recycled; otherwise a reused container
				// row would keep its icon and tag.
				name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				name.setTag(null);
				number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				number.setTag(null);
			}

			// mark filtered text


			if ((filterText != null) && (filterText.length()>0)) {
				// This is a case-insensitive match on the first occurrence only. For example,
				// filter "bag" on "Minibagger" gives offset 4, so characters 4 to 7 turn red and
				// bold.
				int offset = name.getText().toString().toLowerCase().indexOf(filterText.toLowerCase());
				if (offset >= 0) {
					Spannable spanText = (Spannable) name.getText();
					spanText.setSpan(new ForegroundColorSpan(Color.RED), offset, offset
						+ filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanText.setSpan(new StyleSpan(Typeface.BOLD), offset,
						offset + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// The same match is applied independently to the number text.
				offset = number.getText().toString().toLowerCase().indexOf(filterText.toLowerCase());

				if (offset >= 0) {
					Spannable spanText = (Spannable) number.getText();
					spanText.setSpan(new ForegroundColorSpan(Color.RED), offset, offset
						+ filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanText.setSpan(new StyleSpan(Typeface.BOLD), offset,
						offset + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
			return row;
		} catch (Exception e) {
		}
		return row;
	}

	/**
	 * Forwarded to the listener from setRowSelectionListener; dropped when none is set.
	 */
	@Override
	public void onSelect(int position) {
		if (listener != null)
			listener.onSelect(position);
	}

	/**
	 * This constructor creates no GestureDetector, so onTouch returns false for adapters built
	 * with it.
	 */
	public DeviceCursorAdapter2(FragmentActivity activity, int layout, Cursor c,
		String from[], int to[], ArrayList<Integer> checkedItemIds, String filterText) {
		super(activity, layout, c, from, to);
		this.activity = activity;
		this.cursor = c;
		this.layoutRes = layout;
		this.selectedIds = checkedItemIds;
		this.filterText = filterText;
	}

	@Override
	public void onClick(View view) {
		// Checkbox mode: every click updates the selection rather than reporting a row action.
		if (selectedIds != null) {
			CheckBox checkBox = null;
			if (view instanceof CheckBox) {
				checkBox = (CheckBox) view;
			} else {
				// A row click toggles the first CheckBox among the row's direct children, but only
				// when the toggle-on-row-click setting is on. Otherwise checkBox stays null and
				// the listeners are still notified.
				if (AppState.getSettings().isToggleOnRowClick()) {
					LinearLayout viewGroup = (LinearLayout) view;

					for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
						if (viewGroup.getChildAt(idx) instanceof CheckBox) {
							checkBox = (CheckBox) viewGroup.getChildAt(idx);
							break;
						}
					}

					checkBox.toggle();
				}
			}

			// The cast to Integer selects remove(Object), so the _id is removed by value, not used
			// as a list index.
			if (checkBox != null) {
				if (checkBox.isChecked()) {
					selectedIds.add((Integer) checkBox.getTag());
				} else {
					selectedIds.remove((Integer) checkBox.getTag());
				}
			}

			// Listeners are notified on each checkbox-mode click, even when the selection did not
			// change.
			notifySelectionChanged(selectedIds);
		} else {
			if (view.getTag() != null)
				notifyRowAction((Integer) view.getTag(), false);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view.getTag() != null)
			notifyRowAction((Integer) view.getTag(), true);
		// Returns false, so the long click is not reported as consumed.
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Without a detector, touches are never consumed here.
		return (gestureDetector != null && gestureDetector.onTouchEvent(event));
	}

	private View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				if((v!=null) && (v instanceof TextView)){
					// A touch counts only on ACTION_DOWN when its raw x lies within the right
					// drawable's width from the view's right edge. For example, a right edge at
					// 500 and a 48-pixel icon accept x from 452. Index 2 of getCompoundDrawables
					// is the right drawable; if it is missing, the resulting exception is caught
					// and logged.
					final TextView textView = (TextView) v;

					// touch on the right compound drawable (container icon)
					if (event.getAction() == MotionEvent.ACTION_DOWN
						&& (event.getRawX() >= (textView.getRight() - textView
						.getCompoundDrawables()[2].getBounds().width()))) {
						if((v.getTag()!=null) && (v.getTag() instanceof Integer)){
							// The _id set in getView is looked up with the "GE" argument; the
							// dialog opens only when the returned record is flagged as a
							// container.
							CostCenter c = AppState.getDatabase().getCostCenter((Integer)v.getTag(), "GE");
							if(c.container){
								AppUtils.showContainerDialog(c, activity);
							}
						}

						// Consuming the down event keeps it from the view's default touch
						// handling, so a touch on the icon does not also act on the row.
						return true;
					}
				}
			}catch (Exception ex)	{
				    Log.e("bau-mobil", TAG + "Drawabletouchlistner ex:" + ex.getMessage() );
			}
			// Touches outside the icon fall through to normal handling.
			return false;
		}
	};
}
