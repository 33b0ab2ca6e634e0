/*
 * Shows a cancellable dialog listing the formulas read from the app database, and reports a
 * long-pressed row to the caller. `newInstance` stores the caller's context and `ResultCallback`
 * directly on the fragment. `onCreateView` builds the list with an adapter that receives
 * `longClickListener`. A long press then forwards the row view's tag to the callback.
 */
package app.barcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.bravonor.baumobil.R;

import app.adapter.FormulaAdapter2;

import app.model.ResultCallback;

import app.model2.Picture;

import state.AppState;

import timetracking.dialogs.PauseDialog;

import java.util.ArrayList;

public class FormulaSearchDialog extends DialogFragment {
    private static final String TAG = PauseDialog.class.getSimpleName() + ",";

    private Context context = null;
    public ResultCallback listener = null;
    private ListView listView = null;

    /**
     * The context and listener live only in instance fields, not in the arguments bundle, so a
     * copy rebuilt from saved state has both null; `onCreateView` checks for that.
     */
    public static FormulaSearchDialog newInstance(int num, Context context, ResultCallback listener) {
        FormulaSearchDialog frag = new FormulaSearchDialog();
        Bundle args = new Bundle();
        args.putInt("num", 1);
        frag.setArguments(args);
        frag.context = context;
        frag.setCancelable(true);
        frag.setStyle(R.style.Baumobil, 0);
        frag.listener = listener;
        return frag;
    }
    @Override
    public void onDestroyView() {
        // The dismiss message is cleared only while a dialog exists and the fragment is still
        // attached, before the base class tears the view down.
        if (getDialog() != null && isAdded()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    FormulaAdapter2 createAdapter()
    {
        // Formulas are read from the database each time an adapter is built, so reopening the
        // dialog shows the current list.
        ArrayList<Picture> mList = AppState.getDatabase().getFormulas();
        return new FormulaAdapter2(context, R.layout.formel_item, mList, longClickListener);
    }
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener(){
        public boolean onLongClick(final View v){
            // The tag is passed on unchanged, and can be null if the adapter set none; returning
            // false leaves the long press unconsumed.
            Object item = v.getTag();
            if(FormulaSearchDialog.this.listener != null) {
                FormulaSearchDialog.this.listener.onResult(item);
            }
            return false;
        }
    };
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the dialog has been created, so `getDialog()` is non-null here and the
        // animation style can be set on its window.
        getDialog().getWindow().getAttributes().windowAnimations =
                R.style.Baumobil_DialogAnimation;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_formeln, container, false);
        if (context == null) { // re-created by the system without its caller: nothing to answer to
            dismiss();
            return view;
        }
        TextView cancelButton = (TextView)view.findViewById(R.id.MENU_CANCEL_BUTTON);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });
        listView = (ListView)view.findViewById(R.id.FormelnListView);
        FormulaAdapter2 mAdapter = createAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
            }

        });
        return view;
    }
}
