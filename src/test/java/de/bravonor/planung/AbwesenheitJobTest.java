package de.bravonor.planung;

import static de.bravonor.baumobil.MainMenu.click;
import static de.bravonor.baumobil.MainMenu.next;
import static de.bravonor.baumobil.MainMenu.open;
import static de.bravonor.baumobil.MainMenu.pick;
import static de.bravonor.baumobil.MainMenu.text;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.MainMenu;
import de.bravonor.baumobil.R;
import de.bravonor.report.MitarbeiterAbwesenheitsReport;
import stubs.server.Server;

/** Menu 1260: the absences of one employee over a date range, asked from the server (AbsenceLoadTask). */
@RunWith(RobolectricTestRunner.class)
public class AbwesenheitJobTest {
    private Server server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void absenceOfAnEmployeeInTheRangeIsListed() throws Exception {
        server = MainMenu.syncedWith(s -> { });
        AbwesendheitChoice choice = open(1260);   // today to three weeks ahead
        click(choice, R.id.btn_Mitarbeiter);
        pick(choice, new Intent().putExtra("SELECTEDMITARBEITER", 106));   // Richter: holiday in 3 to 7 days
        click(choice, R.id.MENU_NEXT_BUTTON);
        MitarbeiterAbwesenheitsReport report = next(choice);
        String shown = text(report.getWindow().getDecorView());
        assertTrue(shown, shown.endsWith(" | Richter, Peter | " + AppUtils.formatLongDate(day(3)) + " | " + AppUtils.formatLongDate(day(7))));
    }

    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return c.getTime();
    }
}
