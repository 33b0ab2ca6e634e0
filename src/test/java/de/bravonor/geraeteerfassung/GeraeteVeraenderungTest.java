package de.bravonor.geraeteerfassung;

import static de.bravonor.geraeteerfassung.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import state.AppState;
import stubs.server.Server;

/** J12: two devices moved from one cost centre to another (640 -> 641 -> 642) and viewed (644). */
@RunWith(RobolectricTestRunner.class)
public class GeraeteVeraenderungTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = startAndSync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void twoDevicesMovedAndViewed() {
        GeraeteVeraenderungInfo info = open(640);
        GeraeteVeraenderungVoreinstellungen presets = next(info, R.id.MENU_NEW_BUTTON);
        pick(presets, R.id.Button_AbgangKostenstelle, BauvorhabenSearch.class, id(1001));
        pick(presets, R.id.Button_KostenstelleZugang, BauvorhabenSearch.class, id(1002));
        GeraeteVeraenderungGeraete devices = next(presets, R.id.MENU_NEXT_BUTTON);
        pick(devices, R.id.MENU_EDIT_BUTTON, Editselected_Geraete.class,
                new Intent().putIntegerArrayListExtra("SELECTEDGERAET", new ArrayList<>(List.of(2001, 2002))));
        devices.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(),
                shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
        int id = AppState.currentProject.getId();
        assertTrue(id > 0);

        GeraeteVeraenderungUbersicht view = open(AppUtils.buildScreenIntent(RuntimeEnvironment.getApplication(), 644, id));
        assertTrue(((TextView) view.findViewById(R.id.KstAbgangtxt)).getText().toString().startsWith("Kanalsanierung Hauptstraße"));
        assertTrue(((TextView) view.findViewById(R.id.KstZugangtxt)).getText().toString().contains("Neubau Kita Sonnenweg"));
        assertEquals(2, ((ListView) view.findViewById(R.id.GeraetelListView)).getAdapter().getCount());
    }
}
