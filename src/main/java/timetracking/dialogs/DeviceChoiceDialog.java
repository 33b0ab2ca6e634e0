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
        frag.C1(new Bundle());
        frag.context = context;
        frag.okListener = okListener;
        frag.items = items;
        return frag;
    }

    @Override
    public void B0() {
        Dialog dialog = V1();
        if ((dialog != null) && P())
            dialog.setOnDismissListener(null);
        super.B0();
    }


    @Override
    public void onResult(Object result) {
    }

    @Override
    public void Q0(Bundle outState) {
        super.Q0(outState);
    }

    @Override
    public void R0() {
        noop();
        super.R0();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        L1(true);

        Dialog result = super.onCreateDialog(savedInstanceState);
        return result;
    }


    public ChoiceAdapter createAdapter(ArrayList<Employee> items) {

        ChoiceAdapter adapter = null;
        if (items != null)
        {
            adapter = new ChoiceAdapter(v(), items);
            adapter.setTextColors(AppUtils.getColorStateList(v(),
                    R.color.dialog_textcolors));
        }

        return adapter;
    }

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
        V1().getWindow().getAttributes().windowAnimations = R.style.Baumobil_DialogAnimation;

    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.uebernahmechoice_dialog,
                container, false);

        choiceListView = (ListView) v.findViewById(R.id.choceListView);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            choiceListView.setDivider(context.getDrawable(R.drawable.listdivider));
            choiceListView.setCacheColorHint(Color.TRANSPARENT);
        }

        CheckBox checkAll = (CheckBox) v.findViewById(R.id.checkAllBox);
        checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < choiceListView.getCount(); i++) {
                    choiceListView.setItemChecked(i, isChecked);
                }
            }
        });

        TextView titleView = (TextView) v.findViewById(R.id.custom_menu_item_caption);
        titleView.setText(R.string.distribute_to_Geraete);

        choiceListView.setAdapter(createAdapter(items));
        choiceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        choiceListView.setCacheColorHint(Color.TRANSPARENT);

        for (int i = 0; i < items.size(); i++)
            choiceListView.setItemChecked(i, items.get(i).selected);

        Button OKButton = (Button) v.findViewById(R.id.Button_OK);
        OKButton.setTag(choiceListView);
        OKButton.setOnClickListener(okListener);

        Button CancelButton = (Button) v.findViewById(R.id.Button_Abbruch);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T1();
            }
        });
        return v;
    }

    private void noop() {
    }

}
