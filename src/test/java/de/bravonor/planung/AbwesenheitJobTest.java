/*
 * Runs menu 1260 end to end on a JobRig. An employee is picked on AbwesendheitChoice, and Next
 * opens MitarbeiterAbwesenheitsReport. The report's visible text must end with that employee's
 * absence row. The rig is created inside the test and stopped in tearDown.
 */
package de.bravonor.planung;

import static de.bravonor.baumobil.JobRig.click;
import static de.bravonor.baumobil.JobRig.day;
import static de.bravonor.baumobil.JobRig.next;
import static de.bravonor.baumobil.JobRig.pick;
import static de.bravonor.baumobil.JobRig.text;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.report.MitarbeiterAbwesenheitsReport;

/** Menu 1260: the absences of one employee over a date range, asked from the server (AbsenceLoadTask). */
@RunWith(RobolectricTestRunner.class)
public class AbwesenheitJobTest {
    private JobRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void absenceOfAnEmployeeInTheRangeIsListed() throws Exception {
        rig = new JobRig();
        AbwesendheitChoice choice = rig.menu(1260);   // today to three weeks ahead
        pick(choice, R.id.btn_Mitarbeiter, new Intent().putExtra("SELECTEDMITARBEITER", 106));   // Richter: holiday in 3 to 7 days
        click(choice, R.id.MENU_NEXT_BUTTON);
        MitarbeiterAbwesenheitsReport report = next(choice);
        // The window's texts are compared as one string separated by " | "; the last row must be
        // name, start and end date, each date formatted by AppUtils.formatLongDate from
        // JobRig.day.
        String shown = text(report.getWindow().getDecorView());
        assertTrue(shown, shown.endsWith(" | Richter, Peter | " + AppUtils.formatLongDate(day(3)) + " | " + AppUtils.formatLongDate(day(7))));
    }
}
