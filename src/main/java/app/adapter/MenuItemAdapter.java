/*
 * Shows MenuItem2 entries as text with an optional left icon, both in the normal item view and in
 * the drop-down view. The item layout is fixed at construction, and the drop-down layout is
 * whatever setDropDownViewResource last received.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.MenuItem2;
import de.bravonor.baumobil.R;

import java.util.List;

public class MenuItemAdapter extends ArrayAdapter<MenuItem2> {

	private Context context = null;
	private int layoutRes = 0;
	private int dropDownLayoutRes = 0;

	public MenuItemAdapter(final Context context, final List<MenuItem2> objects) {
		super(context, 0, objects);
		this.context = context;
		// Default item layout when the caller gives none.
		layoutRes = R.layout.menu_with_icon_item;
	}
	public MenuItemAdapter(final Context context, final List<MenuItem2> objects, int itemLayout) {
		super(context, 0, objects);
		this.context = context;
		layoutRes = itemLayout;
	}
@Override
public void setDropDownViewResource(int layout) {
	// The layout is kept here as well because getDropDownView inflates it itself. It starts at 0,
	// so it has to be set before the drop-down is shown.
	dropDownLayoutRes = layout;
	super.setDropDownViewResource(layout);
}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with the parent but not attaching it lets the parent's layout parameters
			// apply to the root.
			convertView = inflater.inflate(dropDownLayoutRes, parent, false);

		}
		MenuItem2 item = getItem(position);
		if(item!=null){
			TextView text = convertView.findViewById(R.id.context_item_text);
			text.setText(item.title);
			// An iconRes of 0 means no icon; any other value is drawn to the left of the title.
			if(item.iconRes!=0)
				text.setCompoundDrawablesWithIntrinsicBounds(item.iconRes,0,0,0);
		}
		return convertView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuItem2 item = getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutRes, null);
		}

		TextView text = convertView.findViewById(R.id.context_item_text);
		text.setText(item.title);
		if(item.iconRes!=0)
			text.setCompoundDrawablesWithIntrinsicBounds(item.iconRes,0,0,0);


		return convertView;
	}
}
