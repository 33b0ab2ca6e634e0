/*
 * Shows cost centers in a spinner-style list. The closed view shows only the item text, while
 * drop-down rows also get an icon chosen by the cost center's kind and an optional text color.
 * Both views inflate their own layouts, which is why the base adapter is given resource 0.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.CostCenter;
import de.bravonor.baumobil.R;

import java.util.List;

public class CostCenterAdapter3 extends ArrayAdapter<CostCenter> {

    private Context context = null;
    private int layoutId = R.layout.kostenstelle_with_icon_item;
    /**
     * Applied only to drop-down rows and only when non-null; the closed view keeps the layout's
     * color.
     */
    protected ColorStateList textColor = null;

    public CostCenterAdapter3(Context context, List<CostCenter> objects) {
        super(context, 0, objects);
        this.context = context;
    }

    public CostCenterAdapter3(Context context, List<? extends CostCenter> objects, int itemLayoutId) {
        super(context, 0, (List<CostCenter>) objects);
        this.context = context;
        // Only the closed view uses this layout; drop-down rows always use the fixed drop-down
        // layout.
        this.layoutId = itemLayoutId;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CostCenter item = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.kostenstelle_with_icon_dropdown_item, null);
        }

        TextView txtView = (TextView) convertView.findViewById(R.id.context_item_text);
        txtView.setText(item.toString());
        if (this.textColor != null) {
            txtView.setTextColor(this.textColor);
        }
        // Every branch sets the left drawable, so a recycled row never keeps the icon of the item
        // it showed before; a kind other than BA, GE or FA gets the generic icon.
        if (item.kind.equals("BA")) {
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_bauvorhaben, 0,0,0);
        } else if (item.kind.equals("GE")) {
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_geraet, 0,0,0);
        } else if (item.kind.equals("FA")) {
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_fahrzeug, 0,0,0);
        } else{
            txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.searchby_all, 0,0,0);
        }

        return convertView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CostCenter item = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.app.Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, null);
        }

        TextView txtView = (TextView) convertView.findViewById(R.id.context_item_text);
        // Unlike the drop-down row, no icon or custom color is applied here.
        txtView.setText(item.toString());

        return convertView;
    }
}
