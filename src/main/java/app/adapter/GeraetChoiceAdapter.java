/*
 * Builds one row per GeContent item from a row layout chosen once, in the constructor, from the
 * sort setting. Rows get the given text colours if any, with red drawn over them for inactive
 * items, and each row's tag holds its position.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model2.GeContent;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Choice list of devices (Geräte): number and name of each, inactive devices in red.
 */
public class GeraetChoiceAdapter extends ArrayAdapter<GeContent> {

	private Context context = null;
	private ColorStateList textColors = null;
	private int layoutResId = 0;

	public GeraetChoiceAdapter(Context ctx, List<GeContent> items) {
		super(ctx, 0, items);
		context = ctx;
		// The setting is read only here, so a change to it takes effect for adapters built
		// afterwards.
		if (AppState.getSettings().isSortGeraetByNumber())
			layoutResId = R.layout.choice_item;
		else
			layoutResId = R.layout.choice_bezeichnungfirst_item;
	}

	public void setTextColors(ColorStateList textColors) {
		this.textColors = textColors;
	}

	@Override
	public long getItemId(int position) {
		// The item's own id is used, not the position; hasStableIds below relies on these ids
		// differing between items.
		return getItem(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = layoutInflater.inflate(layoutResId, null);
		}
		GeContent device = getItem(position);

		TextView number = (TextView) v.findViewById(R.id.list_Nummer);
		number.setText("(" + device.getDisplayName() + ")");
		TextView name = (TextView) v.findViewById(R.id.list_Bezeichnung);
		name.setText(device.name);

		if (textColors != null) {
			name.setTextColor(textColors);
			number.setTextColor(textColors);
		}
		// This runs after the optional colours, so red wins for an inactive device even when text
		// colours were set.
		if (!device.active) {
			name.setTextColor(Color.RED);
			number.setTextColor(Color.RED);
		}
		// The position is boxed as an Integer, so a listener reading the tag gets a row index, not
		// an item id.
		v.setTag(Integer.valueOf(position));
		return v;
	}
}
