/*
 * Goes through menu 50 with JobRig: a new registration, a project picked in the presets, two
 * employees picked, then a save. Each test builds its rig in registerTwoEmployees, and tearDown
 * stops it. One test checks the data sent to the server and the week list shown afterwards. The
 * other saves twice and checks that the last data sent lists each employee once.
 */
package de.bravonor.anmeldung;

import static de.bravonor.baumobil.JobRig.click;
import static de.bravonor.baumobil.JobRig.next;
import static de.bravonor.baumobil.JobRig.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;

/** Menu 50: employees registered for today on a project, then listed in the week view. */
@RunWith(RobolectricTestRunner.class)
public class AnmeldungJobTest {
    /**
     * Assigned in registerTwoEmployees, which each test calls first; tearDown stops it.
     */
    private JobRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void registeredEmployeesShowInTheWeek() throws Exception {
        MitarbeiterAnmeldung employees = registerTwoEmployees();
        // Saves the registration, and saving sends it to the server.
        click(employees, R.id.MENU_NEXT_BUTTON);

        assertEquals(1, rig.server.store().rows("Anmeldung").size());   // sent when saved
        // next returns the screen opened after the save, here the week view.
        AnmeldungInfo after = next(employees);   // back to the week (screen 50)
        ExpandableListView days = after.findViewById(R.id.InfoExpandableListView);
        // One day group, for today's registration.
        assertEquals(1, days.getExpandableListAdapter().getGroupCount());
        JobRig.row(days, "2 Mitarbeiter");   // the day's header
        days.expandGroup(0);
        // Child 0 is the section header and child 1 is the registration, which the next line
        // renders as text.
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(0));   // section header + the registration
        String row = JobRig.text(days.getExpandableListAdapter().getChildView(0, 1, true, null, days));
        // The row starts with the project name and ends with the employee count, 2.
        assertTrue(row, row.startsWith("Kanalsanierung Hauptstraße") && row.endsWith(" | 2"));   // project, 2 employees
    }

    @Test
    public void savingAgainKeepsEachEmployeeOnce() throws Exception {
        MitarbeiterAnmeldung employees = registerTwoEmployees();
        click(employees, R.id.MENU_NEXT_BUTTON);
        // The screen stays open after the first save, so a second tap saves the same registration
        // again.
        click(employees, R.id.MENU_NEXT_BUTTON);   // the screen stays open: a second tap saves the registration again
        // Runs the pending work so the second upload reaches the server.
        JobRig.idle();
        List<Map<String, Object>> sent = rig.server.store().rows("Anmeldung");
        // Only the last upload is checked: it must still list 2 employees, not 4.
        assertEquals(2, ((List<?>) sent.get(sent.size() - 1).get("tbl_Anmeldung_Mitarbeiter")).size());   // each employee once
    }

    /**
     * Opens menu 50, taps New, picks project 1001 in the presets, goes on, and returns the
     * employee screen with employees 103 and 104 picked.
     */
    private MitarbeiterAnmeldung registerTwoEmployees() throws Exception {
        rig = new JobRig();
        AnmeldungInfo week = rig.menu(50);
        click(week, R.id.MENU_NEW_BUTTON);
        AnmeldungVoreinstellungen preset = next(week);
        // pick hands the button's screen a result intent carrying the project id as extra "ID".
        pick(preset, R.id.Button_Bauvorhaben, new Intent().putExtra("ID", 1001));
        assertEquals("Kanalsanierung Hauptstraße", ((TextView) preset.findViewById(R.id.Button_Bauvorhaben)).getText().toString());
        click(preset, R.id.MENU_NEXT_BUTTON);
        MitarbeiterAnmeldung employees = next(preset);
        pick(employees, R.id.MENU_EDIT_BUTTON, new Intent().putIntegerArrayListExtra("SELECTEDMITARBEITER", new ArrayList<>(Arrays.asList(103, 104))));
        return employees;
    }
}
