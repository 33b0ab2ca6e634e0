/*
 * Shows a multiple-choice list of documentation areas read through a database cursor, pre-checks
 * the areas whose ids were passed in, and hands the OK click to a caller's listener, which reads
 * the checked ids from the list stored as the button's tag. newInstance must be used so the ids
 * and listener are set before onCreateView builds the view, and onDestroyView closes the cursor
 * that view opened. Cancel only dismisses.
 */
package app.photos;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import de.bravonor.baumobil.R;
import state.AppState;

/**
 * Lets the user check documentation areas (DokumentationsBereich). The OK button's tag is the list
 * (ListView in multiple choice mode, item ids = area ids: {@code getCheckedItemIds()}); its click goes to
 * the listener given to {@link #newInstance}, which also closes the dialog.
 */
public class BereichChoiceDialog extends DialogFragment {

    private ArrayList<Integer> checkedIds = null;
    private View.OnClickListener okListener = null;
    private Cursor areaCursor = null;

    public static BereichChoiceDialog newInstance(Context context, ArrayList<Integer> checkedIds, View.OnClickListener onClickListener) {
        BereichChoiceDialog dialog = new BereichChoiceDialog();
        dialog.setArguments(new Bundle());
        // A null list becomes empty, so no row starts checked.
        dialog.checkedIds = checkedIds != null ? checkedIds : new ArrayList<Integer>();
        dialog.okListener = onClickListener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (getDialog() != null) {
            getDialog().setTitle(R.string.choice_Bereich_txt);
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The cursor stays open while the adapter reads it and is closed in onDestroyView.
        areaCursor = AppState.getDatabase().getAreaCursor();
        // The cursor adapter takes its item ids from the cursor rows, so getItemIdAtPosition
        // yields the area id that is compared with checkedIds.
        listView.setAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_multiple_choice, areaCursor,
                new String[]{"Bereich"}, new int[]{android.R.id.text1}, 0));
        for (int position = 0; position < listView.getCount(); position++) {
            // The long id is cast to int so contains compares an Integer with Integers; a boxed
            // Long would never be equal to them.
            if (checkedIds != null && checkedIds.contains((int) listView.getItemIdAtPosition(position))) {
                listView.setItemChecked(position, true);
            }
        }
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button okButton = new Button(context);
        okButton.setId(R.id.Button_OK);
        okButton.setText(R.string.btn_ok);
        // The listener receives the button as its view, so this tag is how it reaches the list and
        // its checked ids.
        okButton.setTag(listView);
        okButton.setOnClickListener(okListener);
        Button cancelButton = new Button(context);
        cancelButton.setId(R.id.Button_Abbruch);
        cancelButton.setText(R.string.btn_abbrechen);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(okButton);
        buttons.addView(cancelButton);
        layout.addView(buttons);
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (areaCursor != null && !areaCursor.isClosed()) {
            areaCursor.close();
        }
    }
}
