/*
 * Array adapter over WorkType items that passes its layout and text view ids straight to
 * ArrayAdapter.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.model2.WorkType;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<WorkType>
{
	int layoutId = 0;
	
	public ListItemAdapter(Context context, int layoutId, int resource, List<WorkType> items) 
	{
		super(context, layoutId, resource, items);
		this.layoutId = layoutId;
	}
}
