/*
 * Renders each Activity2 as a list row showing its cost center name and id, plus an info line
 * whose text depends on the optional source object passed to the constructor. For a
 * DeviceTimesheet source, the info line comes from the time entries linked to the row's item; the
 * timesheet's hourly flag and mode pick the format. For an EmployeeEntry source, it comes from the
 * linked planning entries. Without a source, it comes from the item's own start and end. Rows
 * whose item has no positive cost center id are blanked instead.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.Activity2;
import app.model2.DeviceTimesheet;
import app.model2.EmployeeEntry;
import app.model2.TimeEntry;
import app.model2.PlanningEntry;

import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.util.List;

public class CostCenterAdapter extends ArrayAdapter<Activity2> {
    private Context context = null;
    private int layoutRes = 0;
    private ColorStateList textColor = null;
    /**
     * Either null, a DeviceTimesheet or an EmployeeEntry; any other type leaves the info line
     * empty.
     */
    private Object source;

    public CostCenterAdapter(Context context, int layoutRes, int textViewRes,
                             List<Activity2> items, Object source) {
        super(context, layoutRes, textViewRes, items);
        this.context = context;
        this.layoutRes = layoutRes;
        this.source = source;
    }

    public void setTextColor(ColorStateList color) {
        // Only stored below Lollipop, so on newer devices textColor stays null and getView keeps
        // the layout's own colors.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            textColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no recycled view; a recycled row still holds the
            // previous item's texts, so every branch below overwrites them.
            view = vi.inflate(layoutRes, null);
        }

        Activity2 item = getItem(position);
        LinearLayout innerlayout = (LinearLayout) view.findViewById(R.id.InfoLayoutWetter);
        // A positive costCenterId fills the row; zero or less takes the else branch, which clears
        // the texts and tolerates layouts without these views.
        if (item.costCenterId > 0) {
            TextView bezeichnungEdit = (TextView) view
                    .findViewById(R.id.KostenstelleBezeichnung);

            bezeichnungEdit.setText(item.getCostCenter().name);

            TextView costCenterEdit = (TextView) view
                    .findViewById(R.id.KostenstelleID);

            costCenterEdit.setText(String.valueOf(item.costCenterId));

            TextView infoEdit = (TextView) view.findViewById(R.id.AuftragInfo);
            // Cleared first so a recycled row shows nothing when no entry below matches this item.
            if (infoEdit != null)
                infoEdit.setText("");

            if(infoEdit != null && source != null) {

                if(source instanceof DeviceTimesheet) {

                    for (TimeEntry entry : ((DeviceTimesheet)source).entries) {

                        // Entries are linked to the row through sourceId equal to the item's id;
                        // each match overwrites the text, so the last matching entry wins.
                        if (entry.sourceId != item.id)
                            continue;


                        if (((DeviceTimesheet)source).hourly) {

                            // Hourly timesheets show the entry's start and end times, only when
                            // both times and the item's work type are present.
                            if (entry.startTime != null && entry.endTime != null && item.getWorkType() != null)
                                infoEdit.setText(entry.startTime.toString()
                                    + " - " + entry.endTime.toString());

                            continue;
                        } else {

                            switch (((DeviceTimesheet) source).mode) {
                                case 2:
                                case 9: {

                                    // The grouping size comes from the last group, so 1234.5
                                    // formats as "1,234.50" in the default locale.
                                    DecimalFormat format = new DecimalFormat("#,##,###,##0.00");
                                    infoEdit.setText(
                                            format.format(entry.minHours)
                                            + " - " + format.format(entry.endHour)
                                            + " Std.");
                                    break;
                                }
                                case 1:
                                case 8: {

                                    DecimalFormat format = new DecimalFormat("#,##,###,##0.0");
                                    infoEdit.setText(
                                            format.format(entry.minHours)
                                                    + " - " + format.format(entry.endHour) +
                                            " km");
                                    break;
                                }
                                default: {
                                    // Shows the reciprocal of the timesheet's entry count, e.g. 4
                                    // entries give "0.25 AT ", independent of the matched entry's
                                    // values.
                                    infoEdit.setText(
                                            new DecimalFormat("#,##,###,##0.00").format(
                                                    1.0 / ((DeviceTimesheet) source).entries.size())
                                            + " AT ");
                                }
                            }
                        }
                    }
                }

                if(source instanceof EmployeeEntry) {

                    for(PlanningEntry day : ((EmployeeEntry)source).workItems) {

                        // Planning entries are linked through their flags field equal to the
                        // item's id, and as above the last match wins.
                        if(day.flags != item.id)
                            continue;

                        if(day.startFrame != null && day.endFrame != null && item.getWorkType() != null)
                            infoEdit.setText(day.startFrame.toString() +
                                    " - " + day.endFrame.toString() + " " + item.getWorkType().name);
                    }
                }

            }
            else if(infoEdit != null && item.start != null && item.end != null && item.getWorkType() != null){
                    // Reached when there is no source, using the item's own times followed by its
                    // work type name.
                    infoEdit.setText(item.start.toString() +
                    " - " + item.end.toString() + " " + item.getWorkType().name);
            }

            // Non-null only when setTextColor ran below Lollipop.
            if (textColor != null) {
                bezeichnungEdit.setTextColor(textColor);
                costCenterEdit.setTextColor(textColor);

                if(infoEdit != null)
                    infoEdit.setTextColor(textColor);
            }

            ImageView btn = (ImageView)view.findViewById(R.id.DateIcon);
            // A positive level shows the lock icon; resource 0 clears any icon left from a
            // recycled row.
            if(btn != null)
                btn.setImageResource(item.level > 0 ? R.drawable.lock_b_icon : 0);
        } else {
            TextView bezeichnungEdit = (TextView) view.findViewById(R.id.KostenstelleBezeichnung);
            if (bezeichnungEdit != null)
                bezeichnungEdit.setText("");
            TextView costCenterEdit = (TextView) view.findViewById(R.id.KostenstelleID);
            if (costCenterEdit != null)
                costCenterEdit.setText("");
            TextView infoEdit = (TextView) view.findViewById(R.id.AuftragInfo);
            if (infoEdit != null)
                infoEdit.setText("");
        }

        return view;
    }
}
