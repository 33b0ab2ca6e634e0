package de.bravonor.anmeldung;

import static de.bravonor.baumobil.MainMenu.click;
import static de.bravonor.baumobil.MainMenu.next;
import static de.bravonor.baumobil.MainMenu.open;
import static de.bravonor.baumobil.MainMenu.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bravonor.baumobil.MainMenu;
import de.bravonor.baumobil.R;
import stubs.server.Server;

/** Menu 50: employees registered for today on a project, then listed in the week view. */
@RunWith(RobolectricTestRunner.class)
public class AnmeldungJobTest {
    private Server server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredEmployeesShowInTheWeek() throws Exception {
        server = MainMenu.syncedWith(s -> { });
        AnmeldungInfo week = open(50);
        click(week, R.id.MENU_NEW_BUTTON);
        AnmeldungVoreinstellungen preset = next(week);
        click(preset, R.id.Button_Bauvorhaben);
        pick(preset, new Intent().putExtra("ID", 1001));
        assertEquals("Kanalsanierung Hauptstraße", ((TextView) preset.findViewById(R.id.Button_Bauvorhaben)).getText().toString());
        click(preset, R.id.MENU_NEXT_BUTTON);
        MitarbeiterAnmeldung employees = next(preset);
        click(employees, R.id.MENU_EDIT_BUTTON);
        pick(employees, new Intent().putIntegerArrayListExtra("SELECTEDMITARBEITER", new ArrayList<>(Arrays.asList(103, 104))));
        click(employees, R.id.MENU_NEXT_BUTTON);

        AnmeldungInfo after = next(employees);   // back to the week (screen 50)
        ExpandableListView days = after.findViewById(R.id.InfoExpandableListView);
        assertEquals(1, days.getExpandableListAdapter().getGroupCount());
        days.expandGroup(0);
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(0));   // section header + the registration
        String row = MainMenu.text(days.getExpandableListAdapter().getChildView(0, 1, true, null, days));
        assertTrue(row, row.startsWith("Kanalsanierung Hauptstraße") && row.endsWith(" | 2"));   // project, 2 employees
    }
}
