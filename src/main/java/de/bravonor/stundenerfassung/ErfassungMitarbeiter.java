/*
 * Keeps the chosen employee ids in selectedIds and shows them through a database cursor. The
 * picker result and the delete listener both replace or shrink that list and call showEmployees
 * again, which closes the previous cursor before opening a new one. onCreate first applies a
 * possible reset, makes sure AppState.recording exists, and then restores the list or builds it in
 * initialSelection. fromCrew records whether the list is still the unchanged crew default; any
 * edit clears it. showNextScreen writes the list into the shared AppState.recording before
 * starting the next screen with FLAG_ACTIVITY_CLEAR_TOP.
 */
package de.bravonor.stundenerfassung;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.adapter.EmployeeListAdapter2;
import app.model.ActivityHelper;
import app.model.MenuItem2;
import app.model.SelectionListener;
import app.model.SwipeActivity;
import app.model2.CostCenter;
import app.model2.HourRecording;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Mitarbeiter;
import state.AppState;

/**
 * Screen 101: the employees of the time recording in {@link AppState#recording} (both presets screens after
 * "next", StundenInfo "edit"). It starts with the employees the recording already has, else with the extra "IDs",
 * else with the crew (Kolonne) of the settings; the employee picker changes the choice, a tap on a row's delete
 * mark removes an employee. "Next" puts the chosen employees into the recording (in order mode into the current
 * order) and opens their times, screen 102 at the first employee.
 * With the extra "ZULAGENERFASSUNG" (a construction site) the employees are chosen for allowances on that site:
 * "next" opens the allowance entry, screen 201 (extras "ID_BAU", "IDs").
 * With the extra "RESETUUID" (push message: the server reset a sent recording) the recording with that GUID is set
 * back to "not sent" and opened.
 */
public class ErfassungMitarbeiter extends SwipeActivity {

    private static final String logTag = ErfassungMitarbeiter.class.getSimpleName() + ",";
    private static final int PICK_EMPLOYEES = 1;

    private ListView listView = null;
    private Cursor cursor = null;
    /**
     * The ids are boxed Integers, so remove(Object) in removeListener deletes by value, not by
     * index.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * 0 means normal time entry; any positive site id switches initialSelection and showNextScreen
     * to allowance mode.
     */
    private int allowanceSiteId = 0;
    /**
     * True only when the starting list came from the settings crew and was not empty.
     */
    private boolean fromCrew = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stundenerfassung_mitarbeiter);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            allowanceSiteId = extras.getInt("ZULAGENERFASSUNG", 0);
            String resetUuid = extras.getString("RESETUUID");
            // The reset runs before the null check below, so the reset recording replaces whatever
            // AppState.recording held.
            if (resetUuid != null && resetUuid.length() > 0) {
                openResetRecording(resetUuid);
            }
        }
        // A new recording dated now is created only when none exists, so returning to this screen
        // keeps the current one.
        if (AppState.recording == null) {
            AppState.recording = new HourRecording(new Date(), AppState.getSettings(),
                    new ActivityHelper(AppState.getSettings().getEmployeeId()));
        }
        // A saved list wins over the initial selection, so a recreated activity keeps the user's
        // additions and removals.
        if (savedInstanceState != null && savedInstanceState.containsKey("IDs")) {
            selectedIds = savedInstanceState.getIntegerArrayList("IDs");
        } else {
            selectedIds = initialSelection(extras);
        }
        ((TextView) findViewById(R.id.label_ErfassungsDatum)).setText(AppState.recording.formatRecordDate());
        listView = (ListView) findViewById(R.id.Erfassung_SelectedMitarbeiterlistView);
        listView.setCacheColorHint(0);
        findViewById(R.id.MENU_BACK_BUTTON).setOnClickListener(menuClickListener);
        findViewById(R.id.MENU_CANCEL_BUTTON).setOnClickListener(menuClickListener);
        findViewById(R.id.MENU_EDIT_BUTTON).setOnClickListener(menuClickListener);
        findViewById(R.id.MENU_NEXT_BUTTON).setOnClickListener(menuClickListener);
        showEmployees();
    }

    private void openResetRecording(String resetUuid) {
        try {
            // A malformed GUID makes UUID.fromString throw; the exception is caught and logged,
            // and the recording is left unchanged. An id of 0 or less is treated as not found.
            int recordId = AppState.getDatabase().findRecordIdByUuid(UUID.fromString(resetUuid));
            if (recordId > 0) {
                AppState.getDatabase().updateErfassungStatus(recordId, 0, "Stundenerfassung");
                AppState.recording = new HourRecording(recordId);
            }
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " reset " + resetUuid + ":" + e.getMessage());
        }
    }

    private ArrayList<Integer> initialSelection(Bundle extras) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // In allowance mode the recording's employees are skipped, so the list starts with the
        // "IDs" extra or the crew.
        if (allowanceSiteId <= 0) {
            if (AppState.recording.isAutoValidate()) {
                ids.addAll(AppState.recording.getEmployeesUsedInOrder(AppState.recording.getCurrentOrder(), false));
            } else {
                // Filters with the same CostCenter(Integer.MIN_VALUE) key that showNextScreen
                // writes with in normal mode.
                ids.addAll(AppState.recording.getEntries().filterBy(new CostCenter(Integer.MIN_VALUE)).collectIds());
            }
        }
        // The fallbacks apply in order. For example, a recording with no employees and extras
        // "IDs" [4, 7] gives [4, 7], with fromCrew false.
        if (ids.isEmpty() && extras != null && extras.getIntegerArrayList("IDs") != null) {
            ids.addAll(extras.getIntegerArrayList("IDs"));
        }
        if (ids.isEmpty()) {
            ids.addAll(AppState.getSettings().getEmployeeIdsCopy());
            // An empty crew leaves both the list and fromCrew empty or false; "next" then only
            // shows the toast.
            fromCrew = !ids.isEmpty();
        }
        return ids;
    }

    private void showEmployees() {
        try {
            // The previous cursor is closed before the new one is built, so repeated edits do not
            // leave cursors open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = AppState.getDatabase().getEmployeesByIds(selectedIds);
            // Both layouts use the same column-to-view mapping; only the row layout depends on the
            // sorting setting.
            int layout = AppState.getSettings().isSortMitarbeiterByNumber() ? R.layout.mitarbeiter_item : R.layout.mitarbeiter_namefirst_item;
            EmployeeListAdapter2 adapter = new EmployeeListAdapter2(getApplicationContext(), layout, cursor,
                    new String[]{"MitarbeiterName", "_id"}, new int[]{R.id.mitarbeiter_list_Name, R.id.mitarbeiter_list_Nummer}, null);
            adapter.addCheckListener(removeListener);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            Log.e("bau-mobil", logTag + " showEmployees:" + e.getMessage());
        }
    }

    private final SelectionListener removeListener = new SelectionListener() {
        @Override
        public void onItemSelected(Integer position, boolean toDelete, Object id) {
            // Only rows marked for deletion with an Integer id are handled; other callbacks are
            // ignored.
            if (toDelete && id instanceof Integer) {
                selectedIds.remove(id);
                fromCrew = false;
                showEmployees();
            }
        }
    };

    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.vibrate2(v.getContext());
            int id = v.getId();
            if (id == R.id.MENU_BACK_BUTTON) {
                // "Back" finishes without writing the selection into the recording.
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
            } else if (id == R.id.MENU_CANCEL_BUTTON) {
                confirmExit();
            } else if (id == R.id.MENU_EDIT_BUTTON) {
                Intent intent = new Intent(getApplicationContext(), Editselected_Mitarbeiter.class);
                intent.putIntegerArrayListExtra("SELECTEDMITARBEITER", selectedIds);
                startActivityForResult(intent, PICK_EMPLOYEES);
            } else if (id == R.id.MENU_NEXT_BUTTON) {
                showNextScreen();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing list keeps the current selection and fromCrew as they
        // are.
        if (requestCode == PICK_EMPLOYEES && resultCode == RESULT_OK && data != null
                && data.getIntegerArrayListExtra("SELECTEDMITARBEITER") != null) {
            // The list is copied rather than kept as the returned one.
            selectedIds = new ArrayList<Integer>(data.getIntegerArrayListExtra("SELECTEDMITARBEITER"));
            fromCrew = false;
            showEmployees();
        }
    }

    private void showNextScreen() {
        // With no employees the screen stays open and nothing is written.
        if (selectedIds.isEmpty()) {
            AppUtils.showToast(this, R.string.NO_Mitarbeiter_selected);
            return;
        }
        Intent intent;
        HourRecording recording = AppState.recording;
        if (allowanceSiteId > 0) {
            // Allowance mode writes the entries under the site's cost center and passes the site
            // and the same ids on to screen 201.
            recording.updateEntries(selectedIds, new CostCenter(allowanceSiteId));
            intent = AppUtils.buildScreenIntent(getAppContext(), 201, recording.getPlanningId());
            intent.putExtra("ID_BAU", allowanceSiteId);
            intent.putIntegerArrayListExtra("IDs", selectedIds);
        } else {
            if (fromCrew) {
                // The crew template is recorded only when the list is still the untouched crew
                // default.
                recording.setVorlage(new MenuItem2(getResources(), R.string.tab_Kolonne, 0, 3101));
            }
            if (recording.isAutoValidate()) {
                // In order mode the employees go into the current order; otherwise they go
                // directly into the recording's entries. Both use the same MIN_VALUE key that
                // initialSelection reads.
                recording.updateEntriesForOrder(selectedIds, recording.getCurrentOrder(), new CostCenter(Integer.MIN_VALUE));
            } else {
                recording.updateEntries(selectedIds, new CostCenter(Integer.MIN_VALUE));
            }
            intent = AppUtils.buildScreenIntent(getAppContext(), 102, 0);
        }
        // CLEAR_TOP removes screens above an existing instance of the target instead of stacking a
        // new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate checks first.
        outState.putIntegerArrayList("IDs", selectedIds);
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed here because the adapter holding it is not closed by this class.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }
}
