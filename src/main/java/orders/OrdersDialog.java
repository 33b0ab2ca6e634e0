package orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Date;

import app.model.ResultCallback;
import app.model2.Activity2;
import app.model2.CostCenter;
import app.model2.WorkType;
import de.bravonor.baumobil.R;
import state.AppState;

/**
 * The orders (Auftraege) already recorded on a day by the device user, to go on with one of them in the order-based
 * time recording (auftragbezogen.ErfassungVoreinstellungen). Only orders not yet sent are offered. A tap passes the
 * order's ID (Integer) to the host activity's {@link ResultCallback#onResult(Object)} and closes the list.
 */
public class OrdersDialog extends DialogFragment {

    /**
     * Refilled in every onCreateDialog. List positions match the dialog's item indices.
     */
    private final ArrayList<Activity2> orders = new ArrayList<Activity2>();
    private int selectedOrderId = 0;

    /**
     * @param context         a context
     * @param selectedOrderId the order to show as chosen; 0 for none
     * @param date            the day
     */
    public static OrdersDialog newInstance(Context context, int selectedOrderId, Date date) {
        OrdersDialog dialog = new OrdersDialog();
        Bundle args = new Bundle();
        args.putInt("ID", selectedOrderId);
        // A null date becomes the time at creation, stored in milliseconds.
        args.putLong("DATE", date != null ? date.getTime() : new Date().getTime());
        dialog.setArguments(args);
        return dialog;
    }

    private void loadOrders(Date date) {
        orders.clear();
        for (Activity2 order : AppState.getDatabase().findActivities(date)) {
            // Only orders whose workTypeId is 0 or below are offered.
            if (order.workTypeId <= 0) {
                orders.add(order);
            }
        }
    }

    private String describe(Activity2 order) {
        StringBuilder text = new StringBuilder();
        CostCenter costCenter = order.getCostCenter();
        // Falls back to the cost center number when its record is not found.
        text.append(costCenter != null ? costCenter.name : String.valueOf(order.costCenterId));
        WorkType workType = order.getWorkType();
        if (workType != null && workType.name != null) {
            text.append(" / ").append(workType.name);
        }
        // The time range is shown only when both start and end are set.
        if (order.start != null && order.end != null) {
            text.append(" (").append(order.start.toString()).append(" - ").append(order.end.toString()).append(")");
        }
        return text.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read from the arguments, which survive a recreation of the dialog; fields would not.
        selectedOrderId = args != null ? args.getInt("ID", 0) : 0;
        loadOrders(new Date(args != null ? args.getLong("DATE") : new Date().getTime()));
        String[] items = new String[orders.size()];
        // -1 checks nothing: for 0 or an ID not in the list. If several orders share the ID, the
        // last one is checked.
        int checked = -1;
        for (int i = 0; i < orders.size(); i++) {
            items[i] = describe(orders.get(i));
            if (orders.get(i).id == selectedOrderId) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_Section_Stundenauftraege)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes first, then tells the host.
                        dialog.dismiss();
                        // If the host activity is not a ResultCallback, a tap only closes the
                        // list.
                        if (getActivity() instanceof ResultCallback) {
                            ((ResultCallback) getActivity()).onResult(Integer.valueOf(orders.get(which).id));
                        }
                    }
                })
                .create();
    }
}
