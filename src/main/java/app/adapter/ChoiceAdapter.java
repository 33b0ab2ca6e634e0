/*
 * Lists employees, each row showing the employee number in parentheses and the name, with the row
 * layout picked once from a sort setting. Inactive employees are drawn in red, which overrides any
 * custom text colors, and each item's id is the employee's id.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.model2.Employee;
import de.bravonor.baumobil.R;
import state.AppState;

import java.util.List;

public class ChoiceAdapter extends ArrayAdapter<Employee> {

	private Context context = null;
	private ColorStateList textColors = null;

	private int layoutResId = 0;
	private boolean nameFirst = false;

	public ChoiceAdapter(Context ctx, List<Employee> items) {
		super(ctx, 0, items);
		context = ctx;

		hasStableIds();
		
		// When sorting by number is set, choice_item is used; otherwise the layout with the
		// description first is used.
		nameFirst = AppState.getSettings().isSortMitarbeiterByNumber();
		if (nameFirst) {
			layoutResId = R.layout.choice_item;
		}
		else {
			layoutResId = R.layout.choice_bezeichnungfirst_item;
		}
	}

	public void setTextColors(ColorStateList textColors) {
		this.textColors = textColors;
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from Employee.id and hasStableIds returns true, so a list can keep track of
		// rows across data changes.
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		View b;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (v == null) {
			// A recycled view is reused, and a new one is inflated only when none is passed in.
			v = layoutInflater.inflate(layoutResId, null);
		}

		Employee data = getItem(position);
	
		b = v.findViewById(R.id.list_Nummer);
		if (nameFirst) {
			b = (CheckedTextView)v.findViewById(R.id.list_Bezeichnung);
		}
		else {
			b = (CheckedTextView)v.findViewById(R.id.list_Nummer);
		}
		
		if (b != null) {
			boolean active = data.active;
		}

		// The number is shown in parentheses, so id 42 appears as "(42)".
		b = v.findViewById(R.id.list_Nummer);
		((TextView)b).setText("(" + String.valueOf(data.id) + ")");
		b = v.findViewById(R.id.list_Bezeichnung);
		((TextView)b).setText(data.getName());
		
		if (textColors != null) {
			((TextView)b).setTextColor(textColors);
			((TextView)v.findViewById(R.id.list_Nummer)).setTextColor(textColors);
		}

		// Red is applied after the custom colors, so inactive employees stay red whatever colors
		// are set.
		if (!data.active) {
			((TextView)b).setTextColor(Color.RED);
			((TextView)v.findViewById(R.id.list_Nummer)).setTextColor(Color.RED);
		}
			
		// The tag holds the list position, not the employee id.
		v.setTag(Integer.valueOf(position));
	
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
