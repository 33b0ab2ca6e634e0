package de.bravonor.leistungserfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import state.AppState;

/** Job: LV performance (menu 550 → 560: positions from 566, a supplement from 561 → 563 → 550; view 565) for a recorded day. */
@RunWith(RobolectricTestRunner.class)
public class LvPerformanceTest {
    private JobRig rig;
    /**
     * The intent of the last screen started for a result. handBack needs it to deliver that
     * screen's result to the request that started it.
     */
    private Intent pending;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        // Multi-LV is the default for these tests. The single-LV test switches it off before
        // opening the screen.
        AppState.getSettings().setMultiLv(true);   // the project's LVs are downloaded and one is chosen
        JobRig.recordDay(JobRig.day(-1), "LE", AppState.getDatabase().getBuilding(1001), 102, 103);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** The screen's week list, on the recorded day's week. */
    private static ViewGroup days(LeistungsErfassungLVInfo info) {
        // Same rule as the BAS list: step back a week only when yesterday lies before the shown
        // week.
        if (JobRig.day(-1).before(info.weekCalendar.getWeekStart()))
            info.findViewById(R.id.MENU_KW_MINUS_BUTTON).performClick();
        return info.findViewById(android.R.id.list);
    }

    private static void openProjectMenu(LeistungsErfassungLVInfo info) {
        JobRig.row(days(info), "Kanalsanierung Hauptstraße").performClick();
        // Idling lets the project's context menu appear before an entry is chosen.
        JobRig.idle();
    }

    /** The recorded day's project in the LV performance list (550), "edit": its LV performance (560). */
    private LeistungsErfassung_LV editLv() {
        LeistungsErfassungLVInfo info = rig.menu(550);
        openProjectMenu(info);
        JobRig.choose(info.getString(R.string.item_edit_lv));
        return JobRig.next(info);
    }

    /** The button's choice of the project's LVs (downloaded), the main LV picked; returns the screen started for a result. */
    private <T extends Activity> T pickLv(Activity lv, int button) {
        lv.findViewById(button).performClick();
        JobRig.idle();
        ListView lvs = null;
        // Other dialogs may be shown as well. The last shown AlertDialog that has a list is taken
        // as the LV choice.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) lvs = ((AlertDialog) d).getListView();
        JobRig.row(lvs, "Hauptangebot Kanalsanierung").performClick();
        JobRig.idle();
        // The screen is started for a result only after an LV is chosen. Its intent is kept for
        // handBack.
        pending = shadowOf(lv).getNextStartedActivityForResult().intent;
        return JobRig.open(pending);
    }

    private void handBack(Activity screen, Activity picker) {
        // Delivers the picker's result code and intent as that request's result, then lets the
        // screen process it.
        shadowOf(screen).receiveResult(pending, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JobRig.idle();
    }

    /** Two positions ticked in the tree, handed back to the screen that opened it. */
    private void pickPositions(Activity lv, LeistungsVerzeichnis tree) {
        ExpandableListView list = tree.findViewById(R.id.LeistungExpandableListView);
        for (String pos : new String[] {"Rohrgraben ausheben", "Graben verfüllen und verdichten"}) {
            View row = JobRig.row(list, pos);
            int flat = list.getPositionForView(row);
            // Clicking with the row's flat position and id ticks the position as a tap would.
            list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        }
        tree.findViewById(R.id.MENU_OK_BUTTON).performClick();
        handBack(lv, tree);
    }

    @SuppressWarnings("unchecked")
    private List<Object> sentPositions() {
        rig.sync();
        List<Map<String, Object>> sent = rig.server.store().rows("Leistungserfassung_LV_Main");
        // One main record is expected for the day's project. Its positions are nested under
        // tbl_Leistungserfassung_LV.
        assertEquals(1, sent.size());
        List<Object> numbers = new ArrayList<>();
        // Position numbers are collected in the order they were sent.
        for (Map<String, Object> pos : (List<Map<String, Object>>) sent.get(0).get("tbl_Leistungserfassung_LV")) numbers.add(pos.get("PosNr_Gesamt"));
        return numbers;
    }

    /** Without multi-LV, on a site whose LV was never opened on the device: the positions picked in the tree (it loads the LV) are kept. */
    @Test
    public void singleLvFirstRecordingKeepsItsPositions() {
        // Switched off before the screen opens, so no LV choice dialog comes up and the edit
        // button starts the tree directly.
        AppState.getSettings().setMultiLv(false);
        LeistungsErfassung_LV lv = editLv();
        lv.findViewById(R.id.MENU_EDIT_BUTTON).performClick();
        // Without an LV choice the tree is the started screen itself, so its intent is taken
        // straight away.
        pending = shadowOf(lv).getNextStartedActivityForResult().intent;
        pickPositions(lv, JobRig.open(pending));
        lv.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        LeistungsErfassung_LV_Taetigkeit activity = JobRig.next(lv);
        activity.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobRig.next(activity);
        assertEquals(List.of("01.0010", "01.0020"), sentPositions());
    }

    /** Two positions of the downloaded LV, a supplement and the activity text; the view lists them; the next sync sends them. */
    @Test
    public void recordTwoPositionsWithSupplementViewAndSend() {
        LeistungsErfassung_LV lv = editLv();

        pickPositions(lv, pickLv(lv, R.id.MENU_EDIT_BUTTON));

        LeistungNachtragErfassung supplement = pickLv(lv, R.id.MENU_PLUS_BUTTON);
        ((EditText) supplement.findViewById(R.id.BezeichnungTxt)).setText("Hausanschluss zusätzlich");
        ((Spinner) supplement.findViewById(R.id.Mengeneinheit)).setSelection(3);   // Stk
        // Idling lets the unit selection and the text reach the screen before saving.
        JobRig.idle();
        supplement.findViewById(R.id.MENU_SAVE_BUTTON).performClick();
        handBack(lv, supplement);
        ExpandableListView chosen = lv.findViewById(R.id.LeistungLVExpandableListView);
        // The LV heading appears once, although both the positions and the supplement were added
        // from it.
        assertEquals(1, JobRig.rows(chosen, "Hauptangebot Kanalsanierung").size());
        JobRig.row(chosen, "Graben verfüllen und verdichten");
        JobRig.row(chosen, "Hausanschluss zusätzlich");

        lv.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        LeistungsErfassung_LV_Taetigkeit activity = JobRig.next(lv);
        ((EditText) activity.findViewById(R.id.TaetigkeitenTxtEditValue)).setText("Rohrgraben 40 m ausgehoben");
        activity.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        LeistungsErfassungLVInfo info = JobRig.next(activity);
        assertFalse(JobRig.sent(days(info), "2 Mitarbeiter"));   // the day's header, not sent yet

        // The supplement follows the two LV positions. Its number is "AV.", the recorded day as
        // yyyyMMdd, then "_102_001".
        assertEquals(List.of("01.0010", "01.0020", "AV." + new java.text.SimpleDateFormat("yyyyMMdd").format(JobRig.day(-1)) + "_102_001"), sentPositions());
        assertEquals("Rohrgraben 40 m ausgehoben", rig.server.store().rows("Leistungserfassung_LV_Main").get(0).get("Baufortschritt_Info"));
        // The supplement also reaches the server as a new LV position under its title.
        assertTrue(rig.server.store().rows("LVPositionen").stream().anyMatch(p -> "Hausanschluss zusätzlich".equals(p.get("Bezeichnung"))));

        JobRig.back(info);   // the day's hours are sent now: its LV performance can be viewed
        assertTrue(JobRig.sent(days(info), "2 Mitarbeiter"));
        openProjectMenu(info);
        JobRig.choose(info.getString(R.string.item_lv_view));
        LeistungsErfassung_LV_Zusammenfassung view = JobRig.next(info);
        JobRig.row(view.findViewById(R.id.ZusammenfassungTable), "Rohrgraben ausheben");
        JobRig.row(view.findViewById(R.id.ZusammenfassungTable), "Hausanschluss zusätzlich");
    }
}
