package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.ValueList;
import app.model2.Activity2;
import de.bravonor.baumobil.R;

/**
 * Child rows of an order based day in the hours info: one row per order (Stundenauftrag)
 * with its cost centre, number and working time.
 */
public class HourAdapter extends ArrayAdapter<Activity2> {

	private Context context = null;
	private int layoutRes = R.layout.stundeninfo_kostenstelle_item;

	/**
	 * @param layoutRes the row layout, 0 for the default one
	 * @param orders    the orders of the day
	 */
	public HourAdapter(Context context, int layoutRes, ValueList<Activity2> orders) {
		// layoutRes may be 0 here; that is harmless because getView inflates this.layoutRes
		// itself.
		super(context, layoutRes, orders);
		this.context = context;
		if (layoutRes != 0)
			this.layoutRes = layoutRes;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		// 99 so that, as the first section of a ChildAdapterGroup, these rows come out as 1 + 99 =
		// SELECTABLE_CHILD.
		return 99;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutRes, null);
		}
		Activity2 order = getItem(position);

		TextView name = (TextView) view.findViewById(R.id.kostenstelle_list_Name);
		TextView number = (TextView) view.findViewById(R.id.kostenstelle_list_Nummer);
		// Only a positive cost centre id that also resolves shows name and number; otherwise the
		// order's own text is shown and the number is cleared.
		if (order.costCenterId > 0 && order.getCostCenter() != null) {
			name.setText(order.getCostCenter().name);
			number.setText(String.valueOf(order.costCenterId));
		} else {
			name.setText(order.toString());
			number.setText("");
		}

		TextView time = (TextView) view.findViewById(R.id.kostenstelle_list_Anzahl);
		if (time != null) {
			if (order.start != null && order.end != null)
				time.setText(order.start.toString() + " - " + order.end.toString());
			else
				time.setText("");
		}

		View item = view.findViewById(R.id.LayoutItem);
		// Click handlers on the row read the order from this tag.
		if (item != null)
			item.setTag(order);
		return view;
	}
}
