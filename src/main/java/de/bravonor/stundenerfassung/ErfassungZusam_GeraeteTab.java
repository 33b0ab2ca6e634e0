/*
 * Builds a summary table of device time entries in onCreate by filling the TableLayout with views
 * taken from sectioned adapters. When the recording auto-validates, the sections are orders and
 * each one lists that order's employee assignments. Otherwise the sections are cost centers
 * filtered to devices, and each one lists its device assignments. Each section header gets a tab
 * divider before it (except the first) and a column header layout after it. Each item row gets a
 * list divider after it and, when enabled, the schedule rows of a locked device timesheet. Any
 * exception stops the build and is logged, leaving the rows already added in place.
 */
package de.bravonor.stundenerfassung;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import de.bravonor.baumobil.R;

import app.adapter.DeviceAdapter;
import app.adapter.DeviceListAdapter2;
import app.adapter.SectionedAdapter;
import app.adapter.SectionedAdapter2;

import java.util.ArrayList;

import state.AppState;

import app.model.CostCenter;
import app.model.ObservableValue;
import app.model.SwipeActivity;

import app.model2.HourRecording;
import app.model2.Activity2;
import app.model2.DeviceTimesheet;
import app.model2.TimeEntry;

public class ErfassungZusam_GeraeteTab extends SwipeActivity {

	/**
	 * Assigned and used only in onCreate.
	 */
	TableLayout table = null;
	/**
	 * The trailing comma separates the class name from the logged message.
	 */
	private static final String logTag = ErfassungZusam_GeraeteTab.class
			.getSimpleName() + ",";

	/**
	 * Placed between sections and once at the end of the table; FIT_XY stretches the image across
	 * the cell.
	 */
	private ImageView createTabDivider() {
		ImageView divider = new ImageView(this);
		divider.setImageResource(R.drawable.tabhostdivider);
		divider.setScaleType(ImageView.ScaleType.FIT_XY);
		return divider;
	}

	/**
	 * Appended after each item row, and after that row's schedule rows when they are shown.
	 */
	private ImageView createListDivider() {
		ImageView divider = new ImageView(this);
		divider.setImageResource(R.drawable.listdivider);
		divider.setScaleType(ImageView.ScaleType.FIT_XY);
		return divider;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.stundenerfassung_zus_detailtab);

			// Defaults to false when the extra is absent; it only narrows the section list on the
			// auto-validate path.
			boolean currentOnly = (getIntent().getBooleanExtra("CURRENT_ONLY",
					false));
			table = (TableLayout) findViewById(R.id.ZusammenfassungTable);

			// In by-number mode column 0 keeps its width and column 1 stretches and shrinks;
			// otherwise column 0 takes the slack.
			int header = R.layout.erfassungzeiten_geraete_header;
			if (AppState.getSettings().isSortGeraetByNumber()) {
				header = R.layout.erfassungzeiten_geraete_bynr_header;
				table.setColumnStretchable(0, false);
				table.setColumnStretchable(1, true);
				table.setColumnShrinkable(1, true);
				table.setColumnShrinkable(0, false);
			} else {
				table.setColumnStretchable(0, true);
				table.setColumnShrinkable(0, true);
			}
			// Layout for the schedule rows of locked devices, chosen by the same sort setting as
			// the header.
			int row = R.layout.container_item_row;
			if (!AppState.getSettings().isSortGeraetByNumber())
				row = R.layout.container_item_bezeichnungfirst_row;

			// Only the cost-center path uses this group layout, swapping to the planning variant
			// when the order flag is set.
			int group = R.layout.erfasste_kostenstellenzeiten_group;
			if (AppState.recording.isOrderFlag())
				group = R.layout.planung_kostenstellenzeiten_group;

			// Clears the table so that a re-created activity does not show duplicated rows.
			table.removeAllViews();

			if (AppState.recording.isAutoValidate()) {
				ArrayList<Activity2> sectionNames = new ArrayList<Activity2>();

				// Puts the current order first, then adds orders with id <= 0 that are not already
				// listed and have at least one employee id.
				if (currentOnly) {
					sectionNames.add(AppState.recording.getCurrentOrder());
					for (Activity2 order : AppState.recording.getOrders()) {
						if (order.id <= 0
								&& !sectionNames.contains(order)
								&& AppState.recording
										.getEmployeeIdsForOrder(order).size() > 0) {
							sectionNames.add(order);
						}
					}
				} else
					sectionNames = AppState.recording.getOrders();

				SectionedAdapter adapter = new SectionedAdapter(this,
						R.layout.erfasste_auftragzeiten_group, sectionNames);

				for (Activity2 sectionName : sectionNames) {

					ArrayList<TimeEntry> data = AppState.recording
							.getEmployeeAssignments(sectionName);
					// Only orders with at least one entry are added as sections, so empty orders
					// produce no header rows.
					if (data.size() > 0)
						adapter.addSection(sectionName, new DeviceListAdapter2(
								this, data));
				}
				// View type 0 marks a section header; any other type is an item row.
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItemViewType(i) == 0) {

						// No divider at position 0, so dividers only separate one section from the
						// next.
						if (i > 0)
							table.addView(createTabDivider());
						View v = adapter.getView(i, null, table);
						table.addView(v);
						v = adapter.inflateLayout(header);
						table.addView(v);
					} else {
						View v = adapter.getView(i, null, table);
						table.addView(v);
						if (AppState.getSettings().isShowContainerKst()) {
							// The tag check guards the cast; a row whose tag is not a TimeEntry
							// gets no schedule rows.
							if (v.getTag() instanceof TimeEntry) {
								ObservableValue ct = (TimeEntry) v.getTag();

								// list the schedule rows of a locked device below its entry
								if (ct.getOwner() instanceof DeviceTimesheet
										&& ((DeviceTimesheet) ct.getOwner()).locked) {

									// Lists the locked timesheet's schedule with the
									// sort-dependent row layout, appending each row directly below
									// its entry.
									DeviceAdapter a2 = new DeviceAdapter(this,
											((DeviceTimesheet) ct.getOwner()).schedule,
											row);
									for (int j = 0; j < a2.getCount(); j++) {
										v = a2.getView(j, null, table);
										table.addView(v);
									}
								}

							}
						}

						table.addView(createListDivider());
					}
				}
			} else {
				// Non-validating path: sections are the cost centers matched by the device
				// resource filter, passed with a null second argument.
				ArrayList<CostCenter> sectionNames = AppState.recording
						.getTargetsByFilter(HourRecording.ResourceFilter.Geraete, null);

				SectionedAdapter2 adapter = new SectionedAdapter2(this, group,
						sectionNames);

				for (CostCenter sectionName : sectionNames) {

					// Unlike the order path, every cost center is added as a section, even one
					// with no device assignments.
					adapter.addSection(sectionName, new DeviceListAdapter2(
							this, AppState.recording
									.getDeviceAssignments(sectionName)));
				}
				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItemViewType(i) == 0) {
						if (i > 0)
							table.addView(createTabDivider());
						View v = adapter.getView(i, null, table);
						table.addView(v);
						v = adapter.inflateLayout(header);
						table.addView(v);
					} else {
						View v = adapter.getView(i, null, table);
						table.addView(v);
						if (AppState.getSettings().isShowContainerKst()) {
							if (v.getTag() instanceof TimeEntry) {
								ObservableValue ct = (TimeEntry) v.getTag();

								// list the schedule rows of a locked device below its entry
								if (ct.getOwner() instanceof DeviceTimesheet
										&& ((DeviceTimesheet) ct.getOwner()).locked) {

									DeviceAdapter a2 = new DeviceAdapter(this,
											((DeviceTimesheet) ct.getOwner()).schedule,
											row);
									for (int j = 0; j < a2.getCount(); j++) {
										v = a2.getView(j, null, table);
										table.addView(v);
									}
								}

							}
						}
						table.addView(createListDivider());
					}
				}
			}
			// A closing divider follows the last section.
			table.addView(createTabDivider());
		} catch (Exception ex) {
			Log.e("bau-mobil", logTag + ex.getMessage());
			Log.d("bau-mobil", logTag + ex.getStackTrace());
		}
	}

	/**
	 * Selecting a position does nothing in this tab.
	 */
	@Override
	public void onSelect(int position) {

	}
}
