/*
 * Walks a device change through its screens. It creates a new change from menu 640 with source
 * 1001 and target 1002, picks two devices in the group picker and saves back to the device menu.
 * It then reopens the change from the info list for viewing and finally syncs, where the server
 * row must name 1002 and carry two positions.
 */
package de.bravonor.geraeteerfassung;

import static de.bravonor.baumobil.JobRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;

/** Two devices moved from one cost centre to another (640 -> 641 -> 642), viewed (644) and sent. */
@RunWith(RobolectricTestRunner.class)
public class GeraeteVeraenderungTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void twoDevicesMovedViewedAndSent() {
        GeraeteVeraenderungInfo info = rig.menu(640);
        info.findViewById(R.id.MENU_NEW_BUTTON).performClick();
        // The source and target cost centres are picked on this screen.
        GeraeteVeraenderungVoreinstellungen presets = next(info);
        pick(presets, R.id.Button_AbgangKostenstelle, new Intent().putExtra("ID", 1001));
        pick(presets, R.id.Button_KostenstelleZugang, new Intent().putExtra("ID", 1002));
        presets.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        GeraeteVeraenderungGeraete devices = next(presets);
        pickInGroups(devices, R.id.MENU_EDIT_BUTTON, "Mobilbagger Liebherr A 914", "Minibagger Kubota KX057");   // performance devices
        devices.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        // idle lets the save finish before the started activity is checked.
        idle();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(),
                shadowOf(devices).getNextStartedActivity().getComponent().getClassName());

        info = rig.menu(640);   // the saved change tapped in the week's list and viewed
        row(info.findViewById(R.id.InfoExpandableListView), "Kanalsanierung Hauptstraße").performClick();
        choose(info.getString(R.string.item_view_erfassung));
        GeraeteVeraenderungUbersicht view = next(info);
        // The overview shows more after each name, hence startsWith and contains rather than
        // equals.
        assertTrue(((TextView) view.findViewById(R.id.KstAbgangtxt)).getText().toString().startsWith("Kanalsanierung Hauptstraße"));
        assertTrue(((TextView) view.findViewById(R.id.KstZugangtxt)).getText().toString().contains("Neubau Kita Sonnenweg"));
        assertEquals(2, ((ListView) view.findViewById(R.id.GeraetelListView)).getAdapter().getCount());

        rig.sync();
        // The first row of the set is read as the change just sent.
        Map<String, Object> sent = rig.server.store().rows("GeraeteVeraenderung").get(0);
        assertEquals(1002, ((Number) sent.get("ID_Kostenstelle_Zugang")).intValue());
        assertEquals(2, ((List<?>) sent.get("tbl_GeraeteVeraenderung_Position")).size());
    }
}
