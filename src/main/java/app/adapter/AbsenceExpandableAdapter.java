/*
 * Shows one expandable group per day that has device changes inside a date window, and lists the
 * devices changed on that day as the group's children. loadDays turns the database's day rows into
 * TimesheetRecord groups, and notifyDataSetChanged reruns it with the stored start date and day
 * count before handing on to the base adapter. Child adapters are built lazily. isChildSelectable
 * creates one through createChildAdapter when a group has none yet, and getChildView tags each
 * selectable row with its Project and attaches the outside click listener to it.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.model2.Project;
import app.model2.TimesheetRecord;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import state.AppState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AbsenceExpandableAdapter extends BaseExpandableAdapter {

	private View.OnClickListener clickListener = null;

	public AbsenceExpandableAdapter(Context ctx, Date startDate, int dayCount, ExpandableListView expandableListView, View.OnClickListener childClickListener) {
		super(ctx, startDate, dayCount, expandableListView, 6, false);

		setLayoutRes(R.layout.materialinfo_expandable_list_item);
		// This listener is attached only to the LayoutItem view inside selectable child rows, not
		// to the row itself.
		this.clickListener = childClickListener;
	}

	@Override
	public Adapter createChildAdapter(int id, int groupPosition) {
		
		final TimesheetRecord absence = (TimesheetRecord) getGroup(groupPosition);
		ChildAdapterGroup adapterGroup = new ChildAdapterGroup(context);

		ArrayList<Project> deviceList = new ArrayList<Project>();

		// Device changes are queried by the group's start date, and column 0 of each row becomes a
		// Project id.
		Cursor cursor = AppState.getDatabase().queryDeviceChanges(absence.getStartDate());
		while (cursor.moveToNext() && cursor.getPosition() < cursor.getCount()) {
		    Project device = new Project(Integer.valueOf(cursor.getInt(0)));
		    deviceList.add(device);
		}
		
		adapterGroup.addAdapter(ChildAdapterGroup.AdapterType.GERAETEVERAENDERUNG, new DeviceChangeAdapter(context, deviceList));
		
		return adapterGroup;
	}
	
	@Override
	public ArrayList<TimesheetRecord> loadDays(Date startDate, int days) {

		ArrayList<TimesheetRecord> result = new ArrayList<TimesheetRecord>();

		Calendar c = Calendar.getInstance();
		c.setTime(startDate);
		this.dayCount = days;
		// The end of the window is the start date plus days, so a 7-day request starting on the
		// 1st queries up to the 8th. dayCount is stored so that notifyDataSetChanged reloads the
		// same window.
		c.add(Calendar.DAY_OF_YEAR, days);

        Cursor cursor = AppState.getDatabase().queryDeviceChangeDays(startDate, c.getTime());
        while (cursor.moveToNext()) {
        	try {
        		// Each row becomes a record with id -1 and a start date parsed from column 1, and
        		// column 4 is passed on to the record. A row that fails to convert is logged and
        		// skipped, so there can be fewer groups than rows.
        		result.add(new TimesheetRecord(-1, AppUtils.parseDate(cursor.getString(1)), 0, 0, cursor.getInt(4), null));
        	}
			catch (Exception e) {
				Log.e("bau-mobil", TAG + e.getLocalizedMessage());
			}
        }
        cursor.close();
        
		return result;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View result = null;
		
		Adapter groupAdapter = groups.get(groupPosition).getAdapter();
		
		result = groupAdapter.getView(childPosition, convertView, parent);
		// The whole row sends its clicks to this adapter. Only the LayoutItem inside a selectable
		// row goes to the outside listener.
		result.setOnClickListener(this);
		
		Project device = null;
		
		View v = result.findViewById(R.id.LayoutItem);
		// Only rows whose view type is 100 get their Project as a tag and the outside click
		// listener.
		if (v != null && isChildSelectable(groupPosition, childPosition)) {
			device = (Project) groupAdapter.getItem(childPosition);
			v.setTag(device);

			v.setOnClickListener(clickListener);
		}

		return result;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new header is inflated on every call, and the convertView passed in is ignored.
		convertView = infalInflater.inflate(getGroupLayout(), null);
		
		TimesheetRecord group = (TimesheetRecord) getGroup(groupPosition);

		// The pattern gives the abbreviated weekday followed by day.month.year in the default
		// locale.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd.MM.yyyy", Locale.getDefault());

		TextView txt = (TextView) convertView.findViewById(R.id.Text1Header);
		txt.setText(dateFormatter.format(group.getStartDate()));
		
		// A level above zero adds the send icon at the right edge of the header text.
		if (group.getLevel() > 0) {
			txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_send, 0);
		}
		// The tag is the record id, which is -1 for every group that loadDays builds.
		convertView.setTag(Integer.valueOf(group.getId()));

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// The child adapter for a group is created the first time it is needed here, so later
		// calls reuse it.
		if (groups.get(groupPosition).getAdapter() == null) {
			groups.get(groupPosition).setAdapter(createChildAdapter(groups.get(groupPosition).getId(), groupPosition));
		}

		return (groups.get(groupPosition).getAdapter().getItemViewType(childPosition) == 100);
	}
	
	@Override
	public void notifyDataSetChanged() {
		
		// Groups are rebuilt from the database before observers are notified, so the redraw shows
		// fresh data and the old groups' child adapters are dropped with them.
		groups = loadDays(getStartDate(), getDayCount());
		
		super.notifyDataSetChanged();
	}
}
