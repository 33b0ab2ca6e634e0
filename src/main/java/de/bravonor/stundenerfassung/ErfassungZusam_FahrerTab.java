/*
 * Builds a read-only summary table of driver and vehicle assignments. When the recording
 * auto-validates, sections are orders, limited to orders with employees and vehicles if
 * CURRENT_ONLY is set. Otherwise sections are the vehicle cost centers. Each section adds a
 * divider (except before the first), its header row and a driver column header, then one row per
 * assignment. When the container-cost-center setting is on, each active assignment is followed by
 * rows for its projects, and a final divider closes the table.
 */
package de.bravonor.stundenerfassung;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import de.bravonor.baumobil.R;

import app.adapter.DeviceAdapter;
import app.adapter.SectionedAdapter;
import app.adapter.DriverListAdapter;
import app.adapter.SectionedAdapter2;

import java.util.ArrayList;

import state.AppState;

import app.model.CostCenter;
import app.model.SwipeActivity;

import app.model2.Activity2;
import app.model2.Assignment;

public class ErfassungZusam_FahrerTab extends SwipeActivity {

    TableLayout table = null;

    /**
     * FIT_XY stretches the divider image to fill the space it is given.
     */
    private ImageView createDivider() {
        ImageView divider = new ImageView(this);
        divider.setImageResource(R.drawable.tabhostdivider);
        divider.setScaleType(ImageView.ScaleType.FIT_XY);
        return divider;
    }

    @Override
    public void onSelect(int value) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stundenerfassung_zus_detailtab);
        Intent i = getIntent();

        // Without the extra, all orders are listed.
        boolean currentOnly = i.getBooleanExtra("CURRENT_ONLY", false);

        table = (TableLayout) findViewById(R.id.ZusammenfassungTable);
        // Column 1 both grows and shrinks, so it takes up the spare width and absorbs overflow.
        table.setColumnStretchable(1, true);
        table.setColumnShrinkable(1, true);

        int itemResID = R.layout.container_item_bezeichnungfirst_row;

        // The row layout for project rows is chosen by the sort-by-number setting.
        if (AppState.getSettings().isSortGeraetByNumber())
            itemResID = R.layout.container_item_row;

        int subheaderResID = R.layout.erfasste_kostenstellenzeiten_group;

        // The subheader layout is used only in the cost-center branch.
        if (AppState.recording.isOrderFlag())
            subheaderResID = R.layout.planung_kostenstellenzeiten_group;

        // Cleared first so that building again does not duplicate rows.
        table.removeAllViews();
        if (AppState.recording.isAutoValidate()) {
            ArrayList<Activity2> currentActivityList = null;

            if (currentOnly) {
                currentActivityList = new ArrayList<Activity2>();

                // Keeps only orders that have at least one vehicle.
                for (Activity2 activity : AppState.recording.getOrdersWithEmployees(false))
                    if (AppState.recording.getVehiclesForOrder(activity).size() > 0)
                        currentActivityList.add(activity);
            } else {
                currentActivityList = AppState.recording.getOrders();
            }

            SectionedAdapter tableAdapter = new SectionedAdapter(this,
                    R.layout.erfasste_auftragzeiten_group, currentActivityList);

            for (Activity2 activity : currentActivityList) {
                ArrayList assignments = AppState.recording.getVehiclesForOrder(activity);
                // Orders without vehicles get no section.
                if (assignments.size() > 0) {
                    tableAdapter
                            .addSection(activity, new DriverListAdapter(this, assignments));
                }
            }
            for (int x = 0; x < tableAdapter.getCount(); x++) {
                // View type 0 is a section header; the driver column header is placed right after
                // it.
                if (tableAdapter.getItemViewType(x) == 0) {
                    if (x > 0)
                        table.addView(createDivider());

                    table.addView(tableAdapter.getView(x, null, table));
                    table.addView(tableAdapter
                            .inflateLayout(R.layout.erfassungzeiten_fahrer_header));
                } else {
                    View rowView = tableAdapter.getView(x, null, table);
                    table.addView(rowView);
                    // Project rows follow only for active assignment rows while the setting is on.
                    if (AppState.getSettings().isShowContainerKst() && rowView.getTag() instanceof Assignment) {
                        if (AppState.getSettings().isShowContainerKst() && rowView.getTag() instanceof Assignment) {
                            Assignment selected = (Assignment) rowView.getTag();
                            if (selected != null && selected.active) {
                                DeviceAdapter adapter = new DeviceAdapter(this, selected.projects, itemResID);
                                for (int i2 = 0; i2 < adapter.getCount(); i2++)
                                    table.addView(adapter.getView(i2, null, table));
                            }
                        }
                    }
                }
            }
        } else {
            // Without auto-validation, sections come from the vehicle cost centers.
            ArrayList<CostCenter> centerList = AppState.recording.getVehicleCostCenters();

            SectionedAdapter2 adapter = new SectionedAdapter2(this, subheaderResID,
                    centerList);

            for (CostCenter center : centerList) {
                adapter.addSection(center,
                        new DriverListAdapter(this, AppState.recording.getVehicleEntries(center)));
            }

            for (int x = 0; x < adapter.getCount(); x++) {
                if (adapter.getItemViewType(x) == 0) {
                    if (x > 0)
                        table.addView(createDivider());

                    table.addView(adapter.getView(x, null, table));
                    table.addView(adapter.inflateLayout(R.layout.erfassungzeiten_fahrer_header));
                } else {
                    View rowView = adapter.getView(x, null, table);
                    table.addView(rowView);
                    if (AppState.getSettings().isShowContainerKst() && rowView.getTag() instanceof Assignment) {
                        Assignment selected = (Assignment) rowView.getTag();
                        if (selected != null && selected.active) {
                            DeviceAdapter adapter2 = new DeviceAdapter(this,
                                    selected.projects, itemResID);
                            for (int i2 = 0; i2 < adapter2.getCount(); i2++)
                                table.addView(adapter2.getView(i2, null, table));
                        }
                    }
                }
            }
        }

        // Closes the table with a divider after the last row.
        table.addView(createDivider());
    }
}
