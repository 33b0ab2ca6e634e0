/*
 * Lists project entries from a cursor, binding the Bezeichnung and _id columns. Each row's
 * LayoutItem view is tagged with {parentId, _id, extraValue} for the supplied click listener. With
 * countMode 1, 2 or 3, the database is asked for per-row totals of records, entries or services. A
 * positive count is shown in parentheses, and a lock icon marks rows with locked items. With
 * countMode zero or below, a row whose id has a vehicle assignment with a non-empty note gets an
 * info icon.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import de.bravonor.baumobil.R;

import app.model2.PlanningRemark;
import state.AppState;

public class ProjectListAdapter2 extends SimpleCursorAdapter
{
	/**
	 * Passed with each row id to the count queries and stored in the row tag.
	 */
	int parentId = 0;

	private View.OnClickListener itemClickListener = null;
	private int layoutResId;

	private Context context = null;
	private int extraValue;
	/**
	 * Selects which database totals getView shows; only 1, 2 and 3 query anything.
	 */
	private int countMode;

	public ProjectListAdapter2(
			Context context, Cursor cursor, int itemLayout, int parentId, int countFlag, View.OnClickListener clickListener, int extraParam) 
	{
		super(context, itemLayout, cursor, 
				new String[] { "Bezeichnung" }, new int[] {
				R.id.bauvorhaben_list_Bezeichnung });
		layoutResId = itemLayout;

		this.context = context;
		this.parentId = parentId;
		countMode = countFlag;
		this.itemClickListener = clickListener;
		this.extraValue = extraParam;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every row reports the same view type, so any recycled row can be reused for any
		// position.
		return 99;
	}

	@Override
	public int getCount()
	{
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, null);
		}

		Cursor c = null;

		// getItem moves the adapter's cursor to this position and returns it.
		c = (Cursor) getItem(position);

		TextView tv = (TextView) convertView.findViewById(R.id.bauvorhaben_list_Bezeichnung);
		tv.setText(c.getString(c.getColumnIndex("Bezeichnung")));

		TextView tvNummer = (TextView) convertView.findViewById(R.id.bauvorhaben_list_Nummer);
		tvNummer.setText(c.getString(c.getColumnIndex("_id")));

		View view = convertView.findViewById(R.id.LayoutItem);

		if (view != null)
		{
			// Click handlers read this array as parentId, row id, extraValue. Example: parentId 4,
			// row 17 and extra 2 give {4, 17, 2}.
			int[] tagValue = {parentId,c.getInt(c.getColumnIndex("_id")),extraValue};
			view.setTag(tagValue);
			if (this.itemClickListener != null)
				view.setOnClickListener(this.itemClickListener);
		}

		TextView tvCount = (TextView) convertView.findViewById(R.id.bauvorhaben_list_Anzahl);
		// Icons and the count are cleared first, because a recycled view may still show the
		// previous row's icons and count.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		tvNummer.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		if (tvCount != null)
		{
			tvCount.setVisibility(View.GONE);
			tvCount.setText("");
		}

		int count = 0;
		int lockCount = 0;
		// Positive values other than 1 to 3 match no case, so count stays 0 and no count is shown.
		if (countMode>0)
		{
			switch (countMode) {
			case 1:
				count = AppState.getDatabase().countRecords(parentId, c.getInt(c.getColumnIndex("_id")));
				lockCount = AppState.getDatabase().countLockedRecords(parentId, c.getInt(c.getColumnIndex("_id")));
				break;
			case 2:
				count = AppState.getDatabase().countEntries(parentId, c.getInt(c.getColumnIndex("_id"))); 
				lockCount = AppState.getDatabase().countLockedEntries(parentId, c.getInt(c.getColumnIndex("_id")));
				break;
			case 3:
				count = AppState.getDatabase().countServices(parentId, c.getInt(c.getColumnIndex("_id")));
				lockCount = AppState.getDatabase().countLockedServices(parentId, c.getInt(c.getColumnIndex("_id")));
				
				// Mode 3 only: a positive LV column puts an icon beside the number when sorting by
				// number, otherwise beside the name.
				if (c.getInt(c.getColumnIndex("LV")) > 0)
				{
					if(AppState.getSettings().isSortByNumber()){
					tvNummer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mini_icon_leistungsverzeichnis, 0, 0, 0);
					tvNummer.setCompoundDrawablePadding(5);
					}
					else
					{
						tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mini_icon_leistungsverzeichnis, 0, 0, 0);
						tv.setCompoundDrawablePadding(5);
					}
				}
				break;
			}
			
			// The count and lock icon appear only when count is positive, so locked items with a
			// zero count show nothing.
			if (tvCount != null && count > 0)
			{
				tvCount.setVisibility(View.VISIBLE); 
				tvCount.setText("(" + String.valueOf(count) + ")", TextView.BufferType.SPANNABLE);

				Spannable sp = (Spannable) tvCount.getText();
				if (count > 0)
				{
					sp.setSpan(new ForegroundColorSpan(Color.GREEN), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else 
				{ 
					sp.setSpan(new ForegroundColorSpan(Color.RED), 1, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				
				if (lockCount > 0) 
				{
					// The lock icon replaces the name's left drawable, including any LV icon set
					// on the name above.
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock_small_icon, 0, 0, 0);
				}
			}
		}
		else
		{
			// no count mode: show an info icon for entries that have a note
			if(AppState.recording.getVehicleAssignments().containsId(c.getInt(c.getColumnIndex("_id"))))
			{
				// The icon appears only when the assignment's remark is found and its note is
				// non-empty.
				PlanningRemark remark = AppState.recording.getVehicleAssignments().findById(c.getInt(c.getColumnIndex("_id")));
				if (remark != null)
				{
					if(remark.note.length() > 0)
					{
						tvCount.setVisibility(View.VISIBLE);
						tvCount.setBackgroundResource(R.drawable.info16);
					}
				}
			}
		}
		return convertView;
	}
}
