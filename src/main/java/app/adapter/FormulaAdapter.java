/*
 * Binds Formula items to rows showing the source's code and title, the resolved formula text, the
 * result and an optional expression line. The long-click listener is attached once per inflated
 * row. Each bind stores the position as the row's id and the Formula as its tag, so that listener
 * can find which item was pressed.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model2.Formula;

import de.bravonor.baumobil.R;

import java.text.DecimalFormat;
import java.util.List;

public class FormulaAdapter extends ArrayAdapter<Formula> {
    private Context context = null;
    private OnLongClickListener longClickListener = null;
    private int layoutRes = 0;
    /**
     * Three decimals with grouping, e.g. 1234.5 is shown as 1,234.500 in an English locale.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#,##,###,##0.000");

    public FormulaAdapter(Context context, int layoutRes,
                          List<Formula> items, OnLongClickListener longListner) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        this.longClickListener = longListner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutRes, null);
            // Set only on inflation, since recycled rows already carry the listener.
            view.setLongClickable(true);
            view.setOnLongClickListener(longClickListener);
        }

        Formula item = getItem(position);
        TextView nrEdit = (TextView) view.findViewById(R.id.Formel_Nummer);
        nrEdit.setText(item.getSource().code);
        TextView nameEdit = (TextView) view.findViewById(R.id.Formel_Bezeichnung);
        nameEdit.setText(item.getSource().title);
        TextView formelEdit = (TextView) view.findViewById(R.id.Formel_Formel);
        formelEdit.setText(item.resolved);
        TextView summenEdit = (TextView) view.findViewById(R.id.ErmittlungSumme);
        summenEdit.setText(amountFormat.format(item.getResult()));

        TextView lblInfo = (TextView) view.findViewById(R.id.txtInfo);
        // An empty expression hides the info line with GONE so it takes no space; a non-empty one
        // makes it visible again, which matters for recycled rows.
        if (item.expression.length() > 0) {
            lblInfo.setText(item.expression);
            lblInfo.setVisibility(View.VISIBLE);
        } else
            lblInfo.setVisibility(View.GONE);

        // Rebound on every call so a recycled row reports its current position and item.
        view.setId(position);
        view.setTag(item);
        return view;
    }

}
