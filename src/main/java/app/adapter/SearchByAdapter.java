/*
 * Feeds a spinner with SearchByItem entries, showing each item's label and a left icon in the
 * TextView R.id.text1. The closed spinner and its open list both go through bindItem and differ
 * only in the layout inflated, so the drop-down layout must also contain R.id.text1.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.SearchByItem;
import de.bravonor.baumobil.R;

/**
 * Spinner of the "search by" choices of the construction-site search: caption with its icon.
 */
public class SearchByAdapter extends ArrayAdapter<SearchByItem> {

	private Context context = null;
	private int layoutRes = 0;
	private int dropDownLayoutRes = 0;

	public SearchByAdapter(Context context, int layoutRes, ArrayList<SearchByItem> items) {
		super(context, layoutRes, items);
		this.context = context;
		this.layoutRes = layoutRes;
		// Until setDropDownViewResource is called, the open list uses the same layout as the
		// closed spinner.
		this.dropDownLayoutRes = layoutRes;
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// Also kept here because bindItem inflates the drop-down layout itself; the super call
		// keeps ArrayAdapter's own setting in step.
		this.dropDownLayoutRes = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindItem(position, convertView, parent, layoutRes);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindItem(position, convertView, parent, dropDownLayoutRes);
	}

	private View bindItem(int position, View convertView, ViewGroup parent, int resource) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resource, parent, false);
		}
		SearchByItem item = getItem(position);
		TextView text = (TextView) view.findViewById(R.id.text1);
		text.setText(item.label);
		// The icon goes only into the left slot, and the padding value is in pixels.
		text.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
		text.setCompoundDrawablePadding(8);
		return view;
	}
}
