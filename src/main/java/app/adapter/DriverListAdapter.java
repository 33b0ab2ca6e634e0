/*
 * Fills one row per Assignment with an employee's full name, a cost center name and the
 * assignment's ratio, and looks both records up in the database each time a row is bound. When the
 * cost center is flagged as a container, a status icon is shown. If the settings also allow
 * container writes, tapping that icon opens the container dialog for the cost center through the
 * hosting FragmentActivity.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model2.Assignment;
import app.model2.CostCenter;
import app.model2.Employee;
import state.AppState;

import java.util.List;

public class DriverListAdapter extends ArrayAdapter<Assignment>
{
    private FragmentActivity activity = null;

    private int layoutId = R.layout.erfassungzeiten_fahrer_item;

    public DriverListAdapter(FragmentActivity a, List<Assignment> itemList)
    {
        super(a, 0, itemList);
        activity = a;
    }

    @Override
    public int getCount()
    {
        return super.getCount();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = inflater.inflate(layoutId, null);
        }

        final Assignment clientOp = (Assignment) getItem(position);

        v.setTag(clientOp);

        // The employee is looked up by the assignment's costCenterId and the cost center by its
        // orderId. When a lookup returns null, that text view is not set and keeps its current
        // text.
        final Employee emp = AppState.getDatabase().getEmployee(clientOp.costCenterId);
        final CostCenter cc = AppState.getDatabase().getCostCenter(clientOp.orderId);
        // Uses at least two fraction digits in the default locale, so a ratio of 1.5 shows as 1.50
        // (1,50 with a comma separator), while 1.125 keeps its three digits.
        final java.text.NumberFormat formatter = java.text.NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(2);

        TextView txtFahrername = (TextView) v.findViewById(R.id.fahrer_list_Name);

        if (emp != null)
            txtFahrername.setText(emp.getFullName());

        TextView txtFahrzeugbez = (TextView) v.findViewById(R.id.fahrer_list_Fahrzeug);

        if (cc != null)
            txtFahrzeugbez.setText(cc.name);

        TextView txtFahrzeit = (TextView) v.findViewById(R.id.fahrer_list_Fahrzeit);
        txtFahrzeit.setText(formatter.format(clientOp.ratio));

        // Container Status
        ImageView containerSym = (ImageView) v.findViewById(R.id.geraet_list_Status);

        if (containerSym != null)
        {
            if (cc != null && cc.container)
            {
                containerSym.setVisibility(View.VISIBLE);
                // The listener reads the cost center from the icon's tag when it is clicked, so a
                // recycled row that has been given a new tag opens the dialog for its current cost
                // center.
                containerSym.setTag(cc);

                if (AppState.getSettings().isCanWriteContainer())
                {
                    containerSym.setClickable(true);
                    containerSym.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            if ((view.getTag() != null) && (view.getTag() instanceof CostCenter))
                            {
                                final CostCenter cc = (CostCenter) view.getTag();

                                AppUtils.showContainerDialog(cc, activity);
                            }
                        }
                    });
                }
            }
        }

        return v;
    }
}
