package de.bravonor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import app.data.BaumobilDao;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import state.AppState;

/** A change made on the work-time tab of the settings screen, with no break entered, outlives a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JobRig rig;

    @Before
    public void configuredDevice() throws Exception {
        rig = new JobRig();   // set up and synced: the allowed breaks come from the server
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    @Test
    public void changeOnATabIsKeptAfterRestart() {
        SettingsMain main = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Robolectric's TabHost only records its tabs and can't run LocalActivityManager: start the tab's
        // activity as a child of SettingsMain, as TabHost does on a device
        Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab_connection")).getContentAsIntent();
        assertEquals(SettingsArbeitszeiten.class.getName(), content.getComponent().getClassName());
        ActivityController<SettingsArbeitszeiten> child = Robolectric.buildActivity(SettingsArbeitszeiten.class, content);
        shadowOf(child.get()).setParent(main);
        Activity tab = child.setup().get();
        JobRig.turn(tab, R.id.wheel_from_hour, 5);
        tab.findViewById(R.id.MENU_OK_BUTTON).performClick(); // save and back to the start screen
        assertTrue(main.isFinishing());

        AppState.getDatabase().closeDb(); // a new start: new database connection, settings read again
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        assertEquals(5, AppState.getSettings().getStartTime().getHour());
    }
}
