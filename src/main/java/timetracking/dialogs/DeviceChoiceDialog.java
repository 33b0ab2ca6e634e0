/*
 * Shows a dialog fragment with a multi-select list of Employee items. A header checkbox checks or
 * unchecks every row, the OK button runs a listener supplied by the caller, and Cancel dismisses
 * the dialog. newInstance stores the items, context and listener straight on the fragment.
 * onCreateView then builds the adapter through createAdapter and pre-checks each row from the
 * item's selected flag. It also puts the ListView in the OK button's tag, so the listener can
 * reach the checked rows through the clicked view. The fragment retains its instance, which keeps
 * these fields across configuration changes, because the arguments bundle is empty.
 */
package timetracking.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.adapter.ChoiceAdapter;

import app.model.ResultCallback;

import app.model2.Employee;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import java.util.ArrayList;

public class DeviceChoiceDialog extends DialogFragment implements ResultCallback {

    private static final String TAG = DeviceChoiceDialog.class.getSimpleName()+",";
    private View.OnClickListener okListener = null;
    private ListView choiceListView = null;
    private ArrayList<Employee> items = null;
    private Context context = null;

    //factory method
    public static DeviceChoiceDialog newInstance(ArrayList<Employee> items, Context context, View.OnClickListener okListener) {
        DeviceChoiceDialog frag = new DeviceChoiceDialog();
        frag.setArguments(new Bundle());
        frag.context = context;
        frag.okListener = okListener;
        frag.items = items;
        return frag;
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, the dialog's dismiss listener is cleared before the view
        // goes away, so destroying the view on a configuration change does not also dismiss the
        // fragment.
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setOnDismissListener(null);
        super.onDestroyView();
    }


    @Override
    public void onResult(Object result) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        noop();
        super.onStart();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retention is switched on here, before the dialog exists; onDestroyView checks
        // getRetainInstance to decide whether to detach the dismiss listener.
        setRetainInstance(true);

        Dialog result = super.onCreateDialog(savedInstanceState);
        return result;
    }


    public ChoiceAdapter createAdapter(ArrayList<Employee> items) {

        // A null item list yields a null adapter, which leaves the list empty; the pre-check loop
        // in onCreateView guards against null separately.
        ChoiceAdapter adapter = null;
        if (items != null)
        {
            adapter = new ChoiceAdapter(getContext(), items);
            adapter.setTextColors(AppUtils.getColorStateList(getContext(),
                    R.color.dialog_textcolors));
        }

        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window animation can only be set once the dialog exists, so it is applied after the
        // activity is created rather than in onCreateDialog.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.Baumobil_DialogAnimation;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.uebernahmechoice_dialog,
                container, false);

        choiceListView = (ListView) v.findViewById(R.id.choceListView);
        // Context.getDrawable exists only from API 21, hence the version guard; older devices keep
        // the layout's default divider.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            choiceListView.setDivider(v.getContext().getDrawable(R.drawable.listdivider));
            choiceListView.setCacheColorHint(Color.TRANSPARENT);
        }

        CheckBox checkAll = (CheckBox) v.findViewById(R.id.checkAllBox);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // getCount is the adapter's row count, so toggling the header box checks or
                // unchecks all rows, or none when there is no adapter.
                for (int i = 0; i < choiceListView.getCount(); i++) {
                    choiceListView.setItemChecked(i, isChecked);
                }
            }
        });

        TextView titleView = (TextView) v.findViewById(R.id.custom_menu_item_caption);
        titleView.setText(R.string.distribute_to_Geraete);

        choiceListView.setAdapter(createAdapter(items));
        // Multiple-choice mode is required for setItemChecked to keep several rows checked at
        // once.
        choiceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        choiceListView.setCacheColorHint(Color.TRANSPARENT);

        // Row i mirrors items.get(i).selected, so the list opens with the caller's current
        // selection.
        for (int i = 0; items != null && i < items.size(); i++)
            choiceListView.setItemChecked(i, items.get(i).selected);

        Button OKButton = (Button) v.findViewById(R.id.Button_OK);
        // The OK listener gets the button as its view, and the tag gives it the ListView from
        // which to read the checked positions.
        OKButton.setTag(choiceListView);
        OKButton.setOnClickListener(okListener);

        Button CancelButton = (Button) v.findViewById(R.id.Button_Abbruch);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }

    /**
     * Empty helper called from onStart before the superclass call.
     */
    private void noop() {
    }

}
