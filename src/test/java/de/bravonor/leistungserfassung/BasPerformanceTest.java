/*
 * Drives the BAS performance screens through JobRig, on a day recorded in setUp with employees 102
 * and 103 on project 1001, 18 hours in all. Each test reaches the first service type's hours
 * screen through openFirstServiceType, which goes from the week list to the project row, then
 * edit, then picks types 1 and 2 and goes next. Hours entered there are checked on screen, then,
 * after rig.sync, in the rows the stubbed server stored. One setting switches between hours for
 * the whole crew and hours per employee, and the tests check that the second type is prefilled
 * with what the first left.
 */
package de.bravonor.leistungserfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import kankan.wheel.widget.WheelView;
import state.AppState;

/** Job: BAS performance (menu 500 → 501 → 502 per service type, or 504 per employee → 500, view 503) for a recorded day. */
@RunWith(RobolectricTestRunner.class)
public class BasPerformanceTest {
    /**
     * Created for each test in setUp and stopped in tearDown, so no test reuses another's rig.
     */
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        JobRig.recordDay(JobRig.day(-1), "LE", AppState.getDatabase().getBuilding(1001), 102, 103);   // yesterday 2 x 9 h on project 1001
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** From the week list: the day's project, "edit", two service types picked; returns the first type's hours screen. */
    private <T extends Activity> T openFirstServiceType() {
        LeistungsErfassungBASInfo info = rig.menu(500);
        openProjectMenu(info);
        JobRig.choose(info.getString(R.string.item_bas_edit));
        ErfassungLeistungenBAS services = JobRig.next(info);
        JobRig.pick(services, R.id.MENU_PLUS_BUTTON,
                new Intent().putIntegerArrayListExtra("SELECTEDLEISTUNG", new ArrayList<>(List.of(1, 2))));
        services.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        return JobRig.next(services);
    }

    /** The screen's week list, on the recorded day's week. */
    private static ExpandableListView days(LeistungsErfassungBASInfo info) {
        // When the recorded day lies before the shown week's start, as on a Monday when yesterday
        // belongs to the previous week, one click back on the week makes the day's rows findable.
        if (JobRig.day(-1).before(info.controller.getWeekStart()))
            info.findViewById(R.id.MENU_KW_MINUS_BUTTON).performClick();
        return info.findViewById(R.id.LeistungInfoExpandableListView);
    }

    private static void openProjectMenu(LeistungsErfassungBASInfo info) {
        JobRig.row(days(info), "Kanalsanierung Hauptstraße").performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    /** The hours of two service types, the second filled with the day's rest; the view lists both; the next sync sends them. */
    public void recordTwoServiceTypesViewAndSend() {
        Leistungerfassung_edit_BAS first = openFirstServiceType();
        assertEquals("Baugrube ausheben", text(first, R.id.label_LeistungsartHeader));
        // The day's total: two employees at 9 hours each.
        assertEquals("18.00", text(first, R.id.gesStunden));
        first.findViewById(R.id.btn_plus_1).performClick();
        first.findViewById(R.id.btn_plus_1).performClick();   // 10 h
        first.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        Leistungerfassung_edit_BAS second = JobRig.next(first);
        assertEquals("Rohre verlegen", text(second, R.id.label_LeistungsartHeader));
        // Derived as the total minus the first type: 18 - 10 = 8.
        assertEquals("8.00", text(second, R.id.LeistungsStundenValue));   // the day's rest
        second.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // save

        LeistungsErfassungBASInfo info = JobRig.next(second);
        assertFalse(JobRig.sent(days(info), "2 Leistungen"));   // the day's header, not sent yet
        openProjectMenu(info);
        JobRig.choose(info.getString(R.string.item_bas_view));
        LeistungenBAS_Zusammenfassung view = JobRig.next(info);
        JobRig.row(view.findViewById(R.id.ZusammenfassungTable), "Baugrube ausheben");
        JobRig.row(view.findViewById(R.id.ZusammenfassungTable), "10.00");
        JobRig.row(view.findViewById(R.id.ZusammenfassungTable), "8.00");

        // The sync sends the saved performance, and the server store then holds one row per
        // service type in the order they were entered.
        rig.sync();
        List<Map<String, Object>> sent = rig.server.store().rows("Leistungserfassung");
        assertEquals(2, sent.size());
        assertEquals(1, ((Number) sent.get(0).get("ID_Leistungsart")).intValue());
        assertEquals(10.0, ((Number) sent.get(0).get("Std_Pers")).doubleValue(), 0.001);
        assertEquals(8.0, ((Number) sent.get(1).get("Std_Pers")).doubleValue(), 0.001);
        // A freshly opened menu 500 reads the day again, and its header now counts as sent.
        assertTrue(JobRig.sent(days(rig.menu(500)), "2 Leistungen"));
    }

    @Test
    /** More hours than the day has give the screen's message and no next step. */
    public void moreHoursThanTheDayHasAreRefused() {
        Leistungerfassung_edit_BAS first = openFirstServiceType();
        for (int i = 0; i < 4; i++) first.findViewById(R.id.btn_plus_1).performClick();   // 20 h of 18
        first.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        // The refusal is a toast with the screen's max-value text, and no next activity is
        // started, so the 20 hours never reach a save.
        assertEquals(first.getString(R.string.validating_LeistungerfassunBASmaxValue), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(first).getNextStartedActivity());
    }

    /** Where the settings ask for it, the hours are split per employee (504, wheels); the last type takes each one's rest. */
    @Test
    public void splitPerEmployee() {
        // With this setting off and saved before the menu opens, the first screen is
        // Leistungerfassung_edit_BAS_MIT, which the typed assignment checks.
        AppState.getSettings().setBaskolonnenerfassung(false);
        AppState.getSettings().saveSettings();
        Leistungerfassung_edit_BAS_MIT first = openFirstServiceType();
        ListView employees = first.findViewById(R.id.MitarbeiterlistView);
        View markus = JobRig.row(employees, "102");
        // Clicking employee 102's row selects the employee whose hours the wheel then sets.
        employees.performItemClick(markus, employees.getPositionForView(markus), 0);
        ((WheelView) first.findViewById(R.id.wheel_hour)).setCurrentItem(6);
        // Runs the pending main-looper work so the wheel's change reaches the hours label before
        // it is read.
        JobRig.idle();
        assertEquals("6.00", text(first, R.id.LeistungsStunden));
        first.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        Leistungerfassung_edit_BAS_MIT second = JobRig.next(first);
        assertEquals("12.00", text(second, R.id.LeistungsStunden));   // Markus' other 3 h and Stefan's 9 h
        // Nothing is left of the day once the last type takes each employee's rest.
        assertEquals("0.00", text(second, R.id.restStunden));
        second.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        assertTrue(JobRig.next(second) instanceof LeistungsErfassungBASInfo);

        rig.sync();
        List<String> sent = new ArrayList<>();
        for (Map<String, Object> r : rig.server.store().rows("Leistungserfassung_BAS_Mitarbeiter"))
            sent.add(r.get("ID_Leistungsart") + "/" + r.get("ID_PersonalNr_Mitarbeiter") + ": " + ((Number) r.get("Std_Mitarbeiter")).doubleValue());
        // One row per type and employee: type 1 only for 102 with 6 hours, type 2 for 102 with 9 -
        // 6 = 3 and for 103 with all 9.
        assertEquals(List.of("1/102: 6.0", "2/102: 3.0", "2/103: 9.0"), sent);
    }
}
