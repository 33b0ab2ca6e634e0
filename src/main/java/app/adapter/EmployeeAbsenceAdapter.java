/*
 * Shows one row per DateEntry with the employee and the formatted start and end dates, reusing
 * recycled rows. A field is set only when its value is non-null, so in a recycled row a missing
 * value leaves the text from the earlier row. Errors while binding are logged and the row is
 * returned anyway.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.DateEntry;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.List;

public class EmployeeAbsenceAdapter extends ArrayAdapter<DateEntry> {

	private static final String TAG = EmployeeAbsenceAdapter.class.getSimpleName() + ",";

	private Context context = null;
	private ColorStateList defaultTextColors = null;
	private ColorStateList highlightTextColors = null;
	private View.OnClickListener itemClickListener = null;

	public EmployeeAbsenceAdapter(Context ctx, List<DateEntry> items) {
		super(ctx, 0, items);

		context = ctx;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (v == null) {
			// A new row is inflated only when no recycled view is passed in.
			v = layoutInflater.inflate(R.layout.mitarbeiterabwesendheiten_withdetail, null);
		}

		DateEntry absence = getItem(position);

		try {
			TextView txt = (TextView)v.findViewById(R.id.mitarbeiter_list_Name);
			if (absence.employee != null) {
				// The employee is shown through its toString output.
				txt.setText(absence.employee.toString ());
			}
			txt = (TextView)v.findViewById(R.id.vonDatum);
			if (absence.date != null) {
				// Both dates use the long date format from AppUtils.
				txt.setText(AppUtils.formatLongDate(absence.date));
			}
			txt = (TextView)v.findViewById(R.id.bisDatum);
				if (absence.endDate != null) {
				txt.setText(AppUtils.formatLongDate(absence.endDate));
			}
		}
		catch (Exception ex) {
			Log.e("bau-mobil", TAG + ex.getMessage());
		}

		return v;
	}
}
