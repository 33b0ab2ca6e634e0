/*
 * Screen for viewing and editing the allowance items of one employee on one cost center, within
 * the day's HourRecording held in the static AppState.recording. onCreate takes its configuration
 * from the intent extras or from the saved bundle, then calls initHeader to make sure the
 * recording for the day is loaded, and fills the employee spinner. Picking an employee runs
 * refreshZulagen, which filters that employee's absences list by project and binds it to the list.
 * Tapping an item opens dialog 99, and its actions lead to the edit screen (refreshed through
 * onActivityResult) or to a confirmed delete. The menu buttons save, leave or add, depending on
 * mode, and savedConfig carries the selection across recreation.
 */
package de.bravonor.zulagenerfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.customclass.ActivitySavedConfiguration;

import app.adapter.EmployeeListAdapter2;
import app.adapter.MenuItemAdapter;
import app.adapter.SurchargeAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model.MenuItem2;
import app.model.SelectionListener;
import app.model.ResultCallback;
import app.model.SwipeBaseActivity;

import app.model2.HourRecording;
import app.model2.CostCenter;
import app.model2.EmployeeEntry;
import app.model2.Segment;
import app.model2.Zulagenerfassung;

import state.AppState;

public class ErfassungZulagen extends SwipeBaseActivity implements
        SelectionListener, ResultCallback {
    private Spinner mitarbeiterSpinner = null;
    private Context appContext = null;
    private TextView backButtonView = null;
    /**
     * Read from the MODE extra on a fresh start only. Mode 1 keeps the default Next label and
     * makes Next finish without saving, mode 2 saves and opens a clear-top screen, and any other
     * value saves and finishes. Because mode is not part of savedConfig, it stays 0 after a
     * restore.
     */
    private int mode = 0;
    /**
     * Holds the day id, cost center id, current employee id and optional employee id list; it is
     * stored under currentActivityData in the instance bundle so these values survive recreation.
     */
    private ActivitySavedConfiguration savedConfig;
    /**
     * Row position in zulagenAdapter of the item whose action menu is open; set by onItemSelected
     * and read again by onCreateDialog and both delete steps.
     */
    private int selectedIndex = 0;
    /**
     * Rebuilt each time dialog 99 is created; actionClickListener turns the clicked position back
     * into a MenuItem2 through it.
     */
    private MenuItemAdapter actionAdapter = null;
    /**
     * Replaced by a new adapter on every refreshZulagen that finds the employee; it stays null
     * until that first happens.
     */
    private SurchargeAdapter zulagenAdapter = null;

    private final static String logTag = ErfassungZulagen.class
            .getSimpleName() + ",";



    /**
     * Returns true as soon as any employee entry in the shared recording has at least one item in
     * absences, for any cost center, and false when there are no entries at all; it drives the
     * enabled state of the Next button.
     */
    private boolean hasAnyEntries(){
        boolean res = false;
        for (EmployeeEntry entry : state.AppState.recording.getEntries()) {
            if(entry.absences.size()>0){
                res = true;
                break;
            }
        }
        return res;
    }
    private void initHeader() {
        Intent intent = getIntent();
        try {
            // A positive day id means this screen opens the day itself. A recording already loaded
            // for the same planning id is kept as it is, and any other recording is replaced by a
            // new one for that id. Without a day id an existing recording is reused, and the
            // activity finishes if there is none.
            if (savedConfig.currentId > 0) {
                // Check if current Tag was loaded.
                if (state.AppState.recording == null
                        || state.AppState.recording.getPlanningId() != savedConfig.currentId) {
                    state.AppState.recording = new HourRecording(
                            Integer.valueOf(savedConfig.currentId));
                }
                // No older step, therefore remove "Back" button
                final TableRow menuRow = (TableRow) findViewById(R.id.MenuRow);
                menuRow.removeView(backButtonView);
            } else {
                if (state.AppState.recording == null) {
                    finish();
                }
            }

            // Change "Next" label
            if (mode != 1) {
                final TextView menuNextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
                menuNextButton.setText(R.string.btn_speichern);
            }
            final TextView dayLabelTextView = (TextView) findViewById(R.id.label_ZusatzerfassungTag);
            dayLabelTextView.setText(state.AppState.recording.formatRecordDate());
        } catch (Exception ex) {
            // Any failure here is only logged, so the screen continues with whatever header state
            // was reached.
            Log.e("bau-mobil", logTag + ex.getLocalizedMessage());
        }
    }

    /**
     * Shared by the four menu buttons wired in onCreate; it vibrates, then branches on the clicked
     * view id.
     */
    final View.OnClickListener menuClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            int id = v.getId();
            AppUtils.vibrate2(v.getContext());
            Intent intent;

            // A separate copy of the employee id filter goes to the next screen, and it stays
            // empty when savedConfig.ids is null or empty.
            final ArrayList<Integer> idsList =  new ArrayList<Integer>();
            if (savedConfig.ids != null && savedConfig.ids.size() > 0) {
                idsList.addAll(savedConfig.ids);
            }

            switch (id) {
                case R.id.MENU_BACK_BUTTON: {
                    finish();
                    break;
                }
                // Opens the edit screen for a new item for the current employee and cost center.
                // It passes no ZULAGE or ERFASSUNGS_ID extras and waits for a result so
                // onActivityResult can reload the list.
                case R.id.MENU_PLUS_BUTTON: {
                    // Starte Activity zu Editieren(Neuanlage) der Zulagenerfassung
                    intent = AppUtils.buildScreenIntent(appContext,
                            202,
                            savedConfig.currentMitarbeiter);
                    intent.putExtra("ID_BAU", savedConfig.currentBauvorhaben);
                    intent.putIntegerArrayListExtra("IDs", idsList);
                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                    startActivityForResult(intent,
                            201);
                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                    break;
                }
                case R.id.MENU_NEXT_BUTTON: {
                    // Mode 2 and the default both write the shared recording through saveWithLock,
                    // and mode 2 then starts another screen with FLAG_ACTIVITY_CLEAR_TOP. Every
                    // mode then finishes with the fade animation, so mode 1 leaves without saving.
                    switch (mode) {
                        case 1:
                            break;
                        case 2:
                            state.AppState.recording.saveWithLock();

                            intent = AppUtils.buildScreenIntent(appContext,
                                    200, 0);

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            break;
                        default:
                            // save Erfassung
                            state.AppState.recording.saveWithLock();
                            break;
                    }
                    overridePendingTransition(R.anim.fade_in,
                            R.anim.shrink_fade_out_center);
                    finish();
                    break;
                }
                case R.id.MENU_CANCEL_BUTTON: {
                    confirmExit();
                    break;
                }
            }
        }
    };
    /**
     * Handles a pick in the action menu of dialog 99; the position indexes actionAdapter and the
     * MenuItem2 action code decides. Dismissing and removing the dialog first makes the next
     * showDialog(99) build a fresh menu for the new selection. Code 1 (back) matches no case and
     * so only closes the menu.
     */
    final DialogInterface.OnClickListener actionClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int action) {
            final MenuItem2 menuItem = (MenuItem2) actionAdapter.getItem(action);
            final Intent intent;
            dialog.dismiss();
            removeDialog(99);
            switch (menuItem.action) {
                // Edit passes the selected item's id, quantity and row id, so the edit screen
                // opens on that existing entry; its result comes back to onActivityResult like a
                // new entry.
                case 2: {
                    // Starte Activity zu Editieren(Neuanlage) der Zulagenerfassung
                    intent = AppUtils.buildScreenIntent(appContext,
                            202,
                            savedConfig.currentMitarbeiter);
                    intent.putExtra("ID_BAU", savedConfig.currentBauvorhaben);
                    final Zulagenerfassung zulage = (Zulagenerfassung)zulagenAdapter.getItem(selectedIndex);
                    intent.putExtra("ZULAGE",zulage.id);
                    intent.putExtra("MENGE",zulage.quantity);
                    intent.putExtra("ERFASSUNGS_ID", zulage.rowId);

                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                    startActivityForResult(intent,
                            201);
                    overridePendingTransition(R.anim.slide_left_in,
                            R.anim.slide_left_out);
                    break;
                }
                case 5: {

                    if (selectedIndex >= 0) {// got a valid selection
                        final Zulagenerfassung zulage = (Zulagenerfassung)zulagenAdapter.getItem(selectedIndex);
                        // The item's title for the confirmation text is looked up in the database
                        // by the item id through getSegment.
                        final Segment zulagenListe = state.AppState.getDatabase()
                                .getSegment(zulage.id);

                        final String message = String
                                .format(getResources().getString(
                                        R.string.Dialog_deleteZulage),
                                        zulagenListe.title);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                ErfassungZulagen.this);
                        builder.setMessage(message);
                        builder.setTitle(R.string.title_zulagenerfassung);
                        builder.setIcon(R.drawable.attention);
                        builder.setPositiveButton(R.string.DialogYes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // Löschen ...
                                        final EmployeeEntry mitarbeiter = (EmployeeEntry) state.AppState.recording
                                                .getEntries().findById(
                                                        savedConfig.currentMitarbeiter);
                                        // Suche den Erfassungsdatensatz...
                                        final Zulagenerfassung currentZulage = zulagenAdapter.getItem(selectedIndex);

                                        // Removal happens only when the employee is in the
                                        // recording and its absences list still holds the item.
                                        // The item is dropped from the in-memory list of the
                                        // shared recording and the view is rebuilt; nothing here
                                        // writes to the database.
                                        if (mitarbeiter != null
                                                && mitarbeiter.absences.contains(currentZulage)) {
                                            mitarbeiter.absences.remove(currentZulage);
                                            // refreshZulagen also re-evaluates the Next button,
                                            // which turns off if this was the last item in the
                                            // whole recording.
                                            refreshZulagen(savedConfig.currentBauvorhaben, savedConfig.currentMitarbeiter);

                                        }
                                    }

                                });
                        builder.setNegativeButton(R.string.DialogNo,
                                null);
                        final AlertDialog dialogYesNo = builder.create();
                        dialogYesNo.show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Asks with a yes/no dialog whether to end the recording, and only the positive button acts.
     * Modes 1 and 2 each start a clear-top screen from buildScreenIntent, and any other mode
     * finishes this activity with the slide-right animation. None of the branches saves the
     * recording.
     */
    public void confirmExit() {
        final ErfassungZulagen activity = this;

        AppUtils.showResourceDialog(this, R.string.DialogErfassungEnd,
                AppUtils.DialogButtons.YESNO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:

                                switch (mode) {
                                    case 1:
                                        Intent intent1 = AppUtils
                                                .buildScreenIntent(
                                                        activity,
                                                        1, 0);
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent1);
                                        overridePendingTransition(
                                                R.anim.fade_in,
                                                R.anim.shrink_fade_out_center);
                                        break;
                                    case 2:
                                        Intent intent = AppUtils
                                                .buildScreenIntent(activity,
                                                        200, 0);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        overridePendingTransition(
                                                R.anim.fade_in,
                                                R.anim.shrink_fade_out_center);
                                        break;
                                    default:
                                        overridePendingTransition(
                                                R.anim.slide_right_in,
                                                R.anim.slide_right_out);
                                        finish();
                                        break;
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Fills the employee spinner from a database cursor. If savedConfig.ids has items, exactly
     * those employees are listed. Otherwise the ids come from the recording for the current cost
     * center, with the isZulagenOhneStunden setting passed on. The isSortMitarbeiterByNumber
     * setting picks number-first or name-first row layouts.
     */
    private void loadMitarbeiterSpinner() {

        // Each row maps the cursor column MitarbeiterName to the name view and _id to the number
        // view.
        String[] from = new String[]{"MitarbeiterName", "_id"};
        int[] to = new int[]{R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer};
        // Now create an array adapter and set it to display using our row

        EmployeeListAdapter2 mitArbeiterAdapter;
        int listItem = R.layout.mitarbeiter_dropdown_item;
        int spinnerItem = R.layout.mitarbeiter_spinner_item;
        if (!state.AppState.getSettings().isSortMitarbeiterByNumber()) {
            listItem = R.layout.mitarbeiter_namefirst_dropdown_item;
            spinnerItem = R.layout.mitarbeiter_spinner_namefirst_item;
        }
        ArrayList<Integer> idsList =  savedConfig.ids;
        if (idsList != null && idsList.size() > 0) {
            // The database query gets its own copy of the id list rather than savedConfig.ids
            // itself.
            final ArrayList<Integer> ids = new ArrayList<Integer>();
            ids.addAll(idsList);
            final Cursor mitarbeiterCursor = state.AppState.getDatabase().getEmployeesByIds(ids);
            mitArbeiterAdapter = new EmployeeListAdapter2(appContext,
                    spinnerItem, mitarbeiterCursor, from, to, null);
        } else {
            final ArrayList<Integer> ids = state.AppState.recording.getEmployeeIdsForProject(savedConfig.currentBauvorhaben,state.AppState.getSettings().isZulagenOhneStunden());
            final Cursor mitarbeiterCursor = state.AppState.getDatabase().getEmployeesByIds(ids);
            mitArbeiterAdapter = new EmployeeListAdapter2(appContext,
                    spinnerItem, mitarbeiterCursor, from, to, null);
        }
        // Adapter selection callbacks reach onSelect, which ignores them; the refresh comes from
        // the spinner's OnItemSelectedListener set in onCreate.
        mitArbeiterAdapter.addSelectionListener(this);

        // Specify the layout to use when the list of choices appears
        mitArbeiterAdapter.setDropDownViewResource(listItem);

        // Apply the adapter to the spinner
        mitarbeiterSpinner.setAdapter(mitArbeiterAdapter);
        // With at least one employee the spinner is enabled and the stored or first employee is
        // selected; with none it is disabled.
        if (mitArbeiterAdapter.getCount() > 0) {
            mitarbeiterSpinner.setEnabled(true);
            if (savedConfig.currentMitarbeiter > 0) {

                // findPositionById maps the stored employee id to its row, so the same employee
                // stays selected after recreation.
                mitarbeiterSpinner.setSelection(mitArbeiterAdapter.findPositionById(savedConfig.currentMitarbeiter));

            } else {
                mitarbeiterSpinner.setSelection(0);

                // Without a stored employee the first row is chosen, and its column 0, the id, is
                // stored at once instead of waiting for the selection callback.
                SQLiteCursor cursor = (SQLiteCursor)mitArbeiterAdapter.getItem(0);
                savedConfig.currentMitarbeiter = cursor.getInt(0);
            }
        } else {
            mitarbeiterSpinner.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the exit confirmation.
        confirmExit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On a fresh start the configuration comes from the ID, ID_BAU, MODE and IDs extras; after
        // recreation it is restored from the bundle. Then the buttons and spinner listener are
        // wired, the header and Next state are set, the cost center label is shown and the spinner
        // is filled, and its selection loads the item list. Any exception is logged and the screen
        // stays as far as it was built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zulagenerfassung);
        try {
            final Intent intent = getIntent();

            appContext = getApplicationContext();

            savedConfig = new ActivitySavedConfiguration();
            if (savedInstanceState == null) {
                // Initialisiere mit Daten aus dem Intent
                savedConfig.currentId = intent.getExtras().getInt("ID");
                savedConfig.currentBauvorhaben = intent.getExtras().getInt(
                        "ID_BAU", 0);
                mode = intent.getExtras().getInt("MODE", 0);
                savedConfig.ids = new ArrayList<Integer>();

                if (intent.getExtras().containsKey("IDs")) {
                    savedConfig.ids.addAll(intent.getExtras()
                            .getIntegerArrayList("IDs"));
                }

            } else {
                // If the key is missing, the fresh configuration created above stays in place with
                // its defaults.
                if (savedInstanceState.containsKey("currentActivityData")) {
                    savedConfig = savedInstanceState
                            .getParcelable("currentActivityData");
                }
            }
            backButtonView = ((TextView) findViewById(R.id.MENU_BACK_BUTTON));
            backButtonView.setOnClickListener(menuClickListener);
            ((TextView) findViewById(R.id.MENU_PLUS_BUTTON))
                    .setOnClickListener(menuClickListener);
            ((TextView) findViewById(R.id.MENU_CANCEL_BUTTON))
                    .setOnClickListener(menuClickListener);
            final TextView nextButtonView = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
            nextButtonView.setOnClickListener(menuClickListener);
            mitarbeiterSpinner = (Spinner) findViewById(R.id.mitarbeiter_select_spinner);
            mitarbeiterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    // Column 0 of the employee cursor is the id. Choosing an employee stores it
                    // and rebuilds the item list for the current cost center.
                    SQLiteCursor item = (SQLiteCursor)parent.getItemAtPosition(position);
                    Log.i("bau-mobil", logTag + " Selected Mitarbeiter ID" + String.valueOf(item.getInt(0)));
                    savedConfig.currentMitarbeiter = item
                            .getInt(0);

                    refreshZulagen(savedConfig.currentBauvorhaben, savedConfig.currentMitarbeiter);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // This must run before hasAnyEntries, the cost center label and the spinner, because
            // all three read the shared recording that initHeader loads.
            initHeader();
            // Update Button state..
            nextButtonView.setEnabled(hasAnyEntries());
            final TextView labelBauvorhaben = (TextView) findViewById(R.id.bauvorhabenTxt);
            // The label is set only when a cost center is found for the stored id.
            final CostCenter bauvorhaben = state.AppState.getDatabase().getCostCenter(savedConfig.currentBauvorhaben,"???");
            if (bauvorhaben != null)
                labelBauvorhaben.setText((bauvorhaben).toString());

            loadMitarbeiterSpinner();

        } catch (Exception ex) {
            Log.e("bau-mobil", logTag + "Oncreate:" + ex.getMessage(), ex);
        }

    }

    /**
     * Zeigt das Kontextmenü für die gewählte Zulage.
     */
    @Override
    public void onItemSelected(Integer position, boolean checked, Object sender) {
        // Called by SurchargeAdapter through the listener registered in refreshZulagen; it
        // remembers the tapped row, and onCreateDialog then builds dialog 99 for that row.
        selectedIndex = position;
        showDialog(99);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 99 is the per-item menu with edit (2), delete (5) and back (1). The menu is
        // returned only for items whose status is zero or less. Otherwise a toast explains that
        // recorded data cannot be changed, and the call falls through to super, which gives no
        // dialog for this id.
        ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();

        switch (id) {
            case 99:
                try {
                    if (selectedIndex >= 0) {// got a valid selection

                        final Zulagenerfassung zulage = (Zulagenerfassung)zulagenAdapter.getItem(selectedIndex);
                        final Segment zulagenListe = state.AppState.getDatabase().getSegment(zulage.id);
                        actions.add(new MenuItem2(appContext.getResources(),
                                R.string.item_edit_erfassung,
                                R.drawable.menu_green_edit, 2));

                        actions.add(new MenuItem2(appContext.getResources(),
                                R.string.item_delete_erfassung,
                                R.drawable.menu_green_delete,
                                5));

                        actions.add(new MenuItem2(appContext.getResources(),
                                R.string.item_back_erfassung,
                                R.drawable.menu_green_back,
                                1));
                        actionAdapter = new MenuItemAdapter(appContext, actions);

                        final AlertDialog.Builder builder = new AlertDialog.Builder(
                                this);
                        builder.setTitle(zulagenListe.title);
                        builder.setAdapter(actionAdapter, actionClickListener);

                        // A cancelled menu is also removed, so the next tap builds it again for
                        // its own row.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {

                                removeDialog(99);
                            }
                        });
                        builder.setInverseBackgroundForced(true);
                        if (zulage.status <= 0) {
                            final AlertDialog menuDialog = builder.create();
                            return menuDialog;
                        }
                        else
                            AppUtils.showToastWithGravity(appContext,R.string.Dialog_NoUpdateOnRecordedData, R.drawable.toastbackground,
                            Gravity.LEFT);
                    }
                } catch (Exception ex) {
                    Log.e("bau-mobil", logTag + ex.getMessage());
                }
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key events, including back, go on to the superclass unchanged, and the back key then
        // reaches onBackPressed and its exit confirmation.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                event.getRepeatCount();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResult(Object sender) {
    }

    @Override
    public void onSelect(int position) {
        // Do nothing
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only savedConfig is written to the bundle; mode and selectedIndex are not restored after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save this activity data
        savedInstanceState.putParcelable("currentActivityData", savedConfig);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void refreshZulagen(int bauId, int mitarbeiterId) {
        // Shows only those items of the employee's absences list whose projectId equals bauId, for
        // example items on projects 7, 7 and 9 with bauId 7 give a list of two. If the recording
        // has no entry for the employee, the previous adapter and list stay as they were. In both
        // cases the Next button is updated from hasAnyEntries.
        EmployeeEntry mitarbeiterMitErfassung = (EmployeeEntry)state.AppState.recording.getEntries().findById(mitarbeiterId);
        final ArrayList<Zulagenerfassung> filteredList = new  ArrayList<Zulagenerfassung>();
        if(mitarbeiterMitErfassung != null){

            Log.i("bau-mobil","Zulagen mit Erfassung found, for:" + String.valueOf(mitarbeiterId) + " count:" + String.valueOf(mitarbeiterMitErfassung.absences.size()));
            Log.i("bau-mobil","Zulagen for Bauvorhaben:" + String.valueOf(bauId));
            for(Zulagenerfassung item : mitarbeiterMitErfassung.absences){
                if(item.projectId == bauId)
                    filteredList.add(item);
            }
            Log.i("bau-mobil", logTag +" list count:" + String.valueOf(filteredList.size()));
            zulagenAdapter = new SurchargeAdapter(appContext,R.layout.zulagen_mitarbeiter_item,  0, filteredList);

            final ListView v = getListView();
            v.setAdapter(zulagenAdapter);
            // Item taps are reported back to this activity's onItemSelected, which opens the
            // action menu.
            zulagenAdapter.addActionListener(this);

        }
        else
            Log.i("bau-mobil","Zulagen mmitErfassung == null !!, Mitarbeiter:" + String.valueOf(mitarbeiterId));
        final TextView menuNextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
        menuNextButton.setEnabled(hasAnyEntries());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Any request that returns RESULT_OK reloads the list for the stored cost center and
            // employee, because the request code is not checked. The Next state is refreshed after
            // every result, cancelled ones included.
            if (resultCode == RESULT_OK) {
                Log.i("bau-mobil","Zulagen Resultcode OK");
                refreshZulagen(savedConfig.currentBauvorhaben, savedConfig.currentMitarbeiter);

            }
            // Update Button state...
            final TextView menuNextButton = (TextView) findViewById(R.id.MENU_NEXT_BUTTON);
            menuNextButton.setEnabled(hasAnyEntries());
        }
        catch (Exception ex) {
        Log.e("bau-mobil", logTag + ex.getMessage());
        }
    }
}
