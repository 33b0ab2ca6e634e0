/*
 * Renders device time entries as list rows, looking up each entry's device and formatting its
 * amount to suit that device. For a locked device the row shows worked hours, the start and end
 * times, and the break hours. Otherwise the value and unit depend on the device category:
 * kilometres for 2, hours for 1, and the entry's share for 0. A container icon appears for
 * container devices or for timesheets with a positive slot, and when the settings allow container
 * writing, tapping it can open a container dialog. Any failure while binding is logged and the row
 * is returned as it stands.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.model2.CostCenter;
import app.model2.GeContent;
import app.model2.DeviceTimesheet;
import app.model2.TimeEntry;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.NumberFormat;
import java.util.List;

public class DeviceListAdapter2 extends ArrayAdapter<TimeEntry> implements View.OnClickListener {

	private static final String TAG = DeviceListAdapter2.class.getSimpleName() + ",";

	private FragmentActivity activity = null;
	private GeContent cachedDevice = null;

	private int layoutResId = 0;
	private ColorStateList textColors = null;
	private View.OnClickListener itemClickListener = null;

	public DeviceListAdapter2(FragmentActivity a, List<TimeEntry> items) {
		super(a, 0, items);
		// The row layout is chosen once, from the sort-by-number setting.
		if (AppState.getSettings().isSortByNumber()) {
			layoutResId = R.layout.erfassungzeiten_geraet_bynr_item;
		}
		else {
			layoutResId = R.layout.erfassungzeiten_geraet_item;
		}
		
		activity = a;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			if (v == null) {
				v = layoutInflater.inflate(layoutResId, null);
				v.setClickable(true);
				// Only newly inflated rows get the listener; recycled rows already have it. Clicks
				// go through onClick to itemClickListener.
				v.setOnClickListener(this);
			}
			
			TimeEntry timeEntry = getItem(position);
			v.setTag(timeEntry);
			
			// The last device fetched is cached, so a run of rows for the same device skips the
			// database lookup. A different device id triggers a new query.
			if (cachedDevice == null || cachedDevice.getId() != timeEntry.deviceId) {
				cachedDevice = AppState.getDatabase().getDevice(timeEntry.deviceId);
			}
			
			// The format starts at exactly two decimals, so 7.5 hours shows as 7.50, with the
			// separator depending on the locale.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);

			TextView label = (TextView)v.findViewById(R.id.geraet_list_Name);
			label.setText(cachedDevice.name);
			
			((TextView)v.findViewById(R.id.geraet_list_Nr)).setText(cachedDevice.getDisplayName());

			TextView hoursText = (TextView)v.findViewById(R.id.geraet_list_Stunden);

			TextView timeText = (TextView)v.findViewById(R.id.geraet_list_Zeiten);

			TextView breakText = (TextView)v.findViewById(R.id.geraet_list_Stillstand);
			
			TextView unitText = (TextView)v.findViewById(R.id.geraet_list_StundenEinheit);
			
			ImageView problemImage = (ImageView)v.findViewById(R.id.geraet_list_Status);

			String hoursTextValue = "";

			if (cachedDevice.locked) {
				hoursTextValue = nf.format(timeEntry.getWorkedHours());

				unitText.setText(R.string.label_Std);
				
				timeText.setText(timeEntry.startTime.toString() + "-" + 
						timeEntry.endTime.toString());

				// From here the minimum is one decimal while the maximum stays two, so a break of
				// 0.5 shows as 0.5 and 0.25 shows as 0.25.
				nf.setMinimumFractionDigits(1);
				
				if (timeEntry.breakTime.getDecimalHours() > 0) {
					breakText.setText(nf.format(timeEntry.breakTime.getDecimalHours()));
				}
				else {
					// A single space blanks the break column when there is no break.
					breakText.setText(" ");
				}
			}
			else {
				nf.setMinimumFractionDigits(1);
				timeText.setText("");

				if (timeEntry.manual) {
					// "x" in the break column marks an entry that was entered manually.
					breakText.setText("x");
				}
				else {
					breakText.setText(" ");
				}
		
				// A category other than 0, 1 or 2 leaves the hours text empty and does not set the
				// unit text.
				switch (cachedDevice.category) {
				case 2:
					nf.setMinimumFractionDigits(1);
					hoursTextValue = nf.format(timeEntry.getWorkedHours());
					
					unitText.setText(R.string.label_KM);
					break;
				case 1:
					nf.setMinimumFractionDigits(2);
					hoursTextValue = nf.format(timeEntry.getWorkedHours());
					
					unitText.setText(R.string.label_Std);
					break;
				case 0:
					nf.setMinimumFractionDigits(1);
					hoursTextValue = nf.format(timeEntry.getShare());
					
					unitText.setText(R.string.label_AT);
					break;
				}
			}

			hoursText.setText(hoursTextValue);
			
			// k-container
			if (problemImage != null && (cachedDevice.container || ((DeviceTimesheet)timeEntry.getOwner()).slot > 0)) {
				// Only the timesheet-slot case sets the container image. For container devices the
				// view keeps whatever image it already has.
				if (((DeviceTimesheet)timeEntry.getOwner()).slot > 0) {
					problemImage.setImageResource(R.drawable.ic_container);
				}
				problemImage.setVisibility(View.VISIBLE);
				if (AppState.getSettings().isCanWriteContainer()) {
					problemImage.setTag(cachedDevice);
					problemImage.setClickable(true);
					// The click opens the container dialog only when the view's tag is a
					// CostCenter.
					problemImage.setOnClickListener(new View.OnClickListener () {
						@Override
						public void onClick(View v) {
							if (v.getTag() != null && v.getTag() instanceof CostCenter) {
								AppUtils.showContainerDialog((CostCenter) v.getTag(), activity);
							}
						}
					});
				}
			}
			else if (problemImage != null) {
				problemImage.setVisibility(View.GONE);
			}

			// Custom colors apply to the name, hours, times and break views. The number and unit
			// views keep their layout colors.
			if (textColors != null) {
				label.setTextColor(textColors);
				hoursText.setTextColor(textColors);
				timeText.setTextColor(textColors);
				breakText.setTextColor(textColors);
			}
		}
		catch (Exception ex) {
			Log.e("bau-mobil", TAG + ex.getMessage());
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing while itemClickListener is null.
		if (itemClickListener != null) {
			itemClickListener.onClick(v);
		}
	}
}
