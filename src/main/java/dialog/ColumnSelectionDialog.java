package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import de.bravonor.baumobil.R;

import app.adapter.MenuItemAdapter;
import app.model.MenuItem2;
import app.model.ResultCallback;

import state.AppState;

/**
 * Choice of the crew (Kolonne) whose employees a registration (Anmeldung) starts with. Offered are, when they
 * have employees: the crew kept in the settings (3101), the employees planned for the site on the day (3105) and
 * the employees of a registration at the site (3106): for a sign-off (mode 1) those registered on the day,
 * otherwise those of the site's last registration before the day.
 * The chosen entry, a MenuItem2 whose data is the list of employee ids, goes to the host activity's
 * ResultCallback; the host closes the dialog.
 */
public class ColumnSelectionDialog extends DialogFragment {

    /**
     * Only choices with at least one employee. Filled by newInstance, and again by onCreateDialog
     * when the list is empty after recreation.
     */
    private ArrayList<MenuItem2> columns = new ArrayList<MenuItem2>();

    /**
     * @param context       a context for the captions
     * @param selectionKey  the day of the registration, "yyyy-MM-dd"
     * @param bauId         the construction site
     * @param selectionMode 0 registration, 1 sign-off
     */
    public static ColumnSelectionDialog newInstance(Context context, String selectionKey, int bauId, int selectionMode) {
        ColumnSelectionDialog dialog = new ColumnSelectionDialog();
        Bundle args = new Bundle();
        // Kept in the arguments because the field is lost when the system recreates the fragment.
        args.putString("KEY", selectionKey);
        args.putInt("BAUID", bauId);
        args.putInt("MODE", selectionMode);
        dialog.setArguments(args);
        // Loaded at once, so getColumnCount is valid before the dialog is shown.
        dialog.loadColumns(context, selectionKey, bauId, selectionMode);
        return dialog;
    }

    private void addColumn(Context context, int titleRes, int action, ArrayList<Integer> ids) {
        // A null or empty list adds no choice.
        if (ids != null && ids.size() > 0) {
            columns.add(new MenuItem2(context.getResources(), titleRes, 0, action, ids));
        }
    }

    private void loadColumns(Context context, String selectionKey, int bauId, int selectionMode) {
        columns.clear();
        // A sign-off offers only the employees registered on the day.
        if (selectionMode != 1) {
            addColumn(context, R.string.tab_Kolonne, 3101, AppState.getSettings().getEmployeeIdsCopy());
            addColumn(context, R.string.main_Planung_title, 3105, AppState.getDatabase().getPlannedEmployeeIds(selectionKey, bauId));
        }
        addColumn(context, R.string.label_Section_Anmeldungen, 3106,
                AppState.getDatabase().getRegisteredEmployeeIds(bauId, selectionKey, selectionMode == 1));
    }

    /**
     * @return the number of choices that have employees
     */
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (columns.isEmpty() && getArguments() != null) {
            // created again by the system: read the choices again
            loadColumns(getActivity(), getArguments().getString("KEY"), getArguments().getInt("BAUID"), getArguments().getInt("MODE"));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_Anmeldung_detail)
                .setAdapter(new MenuItemAdapter(getActivity(), columns), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position in columns, the same order the adapter shows. A
                        // host that is no ResultCallback gets nothing.
                        if (getActivity() instanceof ResultCallback) {
                            ((ResultCallback) getActivity()).onResult(columns.get(which));
                        }
                    }
                })
                .create();
    }
}
