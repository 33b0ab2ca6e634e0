/*
 * Shows employee rows in a list, inflating one item layout per row. For each row, getView stores
 * the row's text views in its InfoViews holder, writes the employee number and name, and applies
 * textColor when it is set. It then sums the hours of that employee's planning entries that belong
 * to this adapter's group id, and writes the holder's amount and balance into a localized message.
 * Any exception during binding is caught, and the view is returned as it stands.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.EmployeeRow;
import app.model.InfoViews;
import app.model2.PlanningEntry;
import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class EmployeeListAdapter extends ArrayAdapter<EmployeeRow> {

	private int groupId = 0;
	private int itemLayout;
	private DecimalFormat hoursFormat = new DecimalFormat("#,##,###,##0.00");
	private Context context = null;
	private ColorStateList textColor = null;

	public EmployeeListAdapter(Context context, List<EmployeeRow> data, int itemResId, int id, int type) {
		super(context, 0, data);
		this.context = context;
		this.itemLayout = itemResId;
		this.groupId = id;
	}

	@Override
	public long getItemId(int pos) {
		// The item id is the row's own rowId, not its position, so ids stay the same when rows
		// move.
		return getItem(pos).rowId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			EmployeeRow item = getItem(position);
			InfoViews views = item.getItem();

			// A layout is inflated only when the list passes no recycled view; otherwise the
			// recycled one is refilled.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(itemLayout, null);
				convertView.setFocusable(false);
			}

				// save data to views
				views.id = groupId;
				views.titleView = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Nummer);
				views.titleView.setText(String.valueOf(views.plan.employeeId));
				views.streetView = (TextView) convertView.findViewById(R.id.mitarbeiter_list_Name);
				views.streetView.setText(views.plan.employeeName);
				if (textColor != null) {
					views.streetView.setTextColor(textColor);
					views.titleView.setTextColor(textColor);
				}

				views.detailView = (TextView) convertView.findViewById(R.id.mitarbeiter_Stunden);


				//  sum hour for current group
				views.total = 0.00;
				// The total is reset first because the same InfoViews holder is filled again on
				// every redraw, and would otherwise keep growing.
				if (views.plan.workItems != null) {
					// iterate through Tagdaten
					ArrayList<PlanningEntry> workDays = views.plan.workItems;
					for (PlanningEntry workDay: workDays) {

						// Entries with no category are skipped; a type of "LE" also matches, since
						// the test is case-insensitive.
						if ((workDay.category != null) && (workDay.category.getId() == groupId)
							&& workDay.type.toLowerCase().equals("le")) {
							views.total += workDay.computeWorkHours();
						}
					}
				}
			// Both numbers get two decimals, e.g. 1234.5 becomes "1,234.50" in an English locale.
			views.detailView.setText( MessageFormat.format(context.getString(R.string.format_LeistungsStunden_mitarbeiter),
				new Object[] {hoursFormat.format(views.getAmount()),hoursFormat.format(views.getBalance())}));

			return convertView;
		} catch (Exception e) {
		}
		return convertView;
	}
}
