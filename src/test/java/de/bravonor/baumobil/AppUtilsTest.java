/*
 * Checks AppUtils.buildScreenIntent: each screen id gives an intent with the record id as extra
 * "ID", resolved through the package manager to the activity named in the manifest. With the
 * per-order setting on, the same ids resolve to the auftragbezogen screens.
 */
package de.bravonor.baumobil;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.BaumobilDao;
import state.AppState;

/** The screen router: a menu or step id opens its screen, with the record id as extra "ID". */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private Application app;

    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        AppState.database = new BaumobilDao(app);
        // Settings are cleared so they are read from the new database, with the per-order setting
        // off unless a test turns it on.
        AppState.settings = null;
    }

    /** The activity of the app that the intent starts (declared in the manifest), or null. */
    private String screen(int screenId, int recId) {
        // The record id must come back unchanged as extra "ID"; Integer.MIN_VALUE is only the
        // default when the extra is missing.
        Intent intent = AppUtils.buildScreenIntent(app, screenId, recId);
        assertEquals(recId, intent.getIntExtra("ID", Integer.MIN_VALUE));
        // Resolves against the manifest, so a screen id that matches no declared activity gives
        // null.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void menuIdsOpenTheirScreens() {
        assertEquals("de.bravonor.stundenerfassung.ErfassungVoreinstellungen", screen(100, 17));
        assertEquals("de.bravonor.settings.SettingsMain", screen(2201, 0));
        assertEquals("de.bravonor.geraetemenue.Geraete_Menu", screen(400, 3));
        assertEquals("de.bravonor.nachunternehmererfassung.NachunternehmerErfassung2", screen(802, 5));
    }

    @Test
    public void hoursOpenTheOrderBasedScreensWhenRecordingPerOrder() {
        // Set only in memory, with no save; buildScreenIntent reads it from the cached settings.
        AppState.getSettings().setAuftragbezogen(true);
        assertEquals("de.bravonor.stundenerfassung.auftragbezogen.ErfassungVoreinstellungen", screen(100, 0));
        assertEquals("de.bravonor.stundenerfassung.auftragbezogen.ErfassungZusatzInfo", screen(120, 42));
    }
}
