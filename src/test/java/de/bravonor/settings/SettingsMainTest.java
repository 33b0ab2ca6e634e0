package de.bravonor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import app.data.BaumobilDao;
import de.bravonor.baumobil.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import state.AppState;

/** A change made on a tab of the settings screen outlives a restart of the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void configuredDevice() {
        AppState.settings = null;
        AppState.database = new BaumobilDao(app);
        AppState.getSettings().setServer("127.0.0.1"); // as the setup wizard left them
        AppState.getSettings().setPort("8088");
        AppState.getSettings().saveSettings();
    }

    @Test
    public void changeOnATabIsKeptAfterRestart() {
        SettingsMain main = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Robolectric's TabHost only records its tabs and can't run LocalActivityManager: start the tab's
        // activity as a child of SettingsMain, as TabHost does on a device
        Intent content = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab_diverse")).getContentAsIntent();
        assertEquals(SettingsDiversen.class.getName(), content.getComponent().getClassName());
        ActivityController<SettingsDiversen> child = Robolectric.buildActivity(SettingsDiversen.class, content);
        shadowOf(child.get()).setParent(main);
        Activity tab = child.setup().get();
        CheckBox sortEmployees = tab.findViewById(R.id.chkSortMittarbeiter);
        assertFalse(sortEmployees.isChecked());
        sortEmployees.performClick();
        tab.findViewById(R.id.MENU_OK_BUTTON).performClick(); // save and back to the start screen
        assertTrue(main.isFinishing());

        AppState.getDatabase().closeDb(); // a new start: new database connection, settings read again
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        assertTrue(AppState.getSettings().isSortMitarbeiterByNumber());
    }
}
