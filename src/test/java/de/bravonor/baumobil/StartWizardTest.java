/*
 * Drives the first start of Startactivity under Robolectric against a local Server. The setup
 * clears the AppState statics, grants the permissions the package requests, sets a device id and
 * starts the server with 0, then reads its actual port back through port(). It then points the
 * settings' update service URL at the server and takes the latest dialog as the wizard. Each test
 * fills wizard fields by id, clicks its buttons and idles the main looper so posted work runs
 * before the asserts. The assertions read state back from AppState's static settings and from the
 * server's store.
 */
package de.bravonor.baumobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import state.AppState;
import stubs.server.Server;

/** First start: the setup wizard (dialog 3) checks the server, registers the device, then the first sync. */
@RunWith(RobolectricTestRunner.class)
public class StartWizardTest {
    private Server server;
    private Startactivity activity;
    private Dialog wizard;

    @Before
    public void start() throws Exception {
        AppState.database = null; // statics outlive a test: let Startactivity open this test's database
        AppState.settings = null;
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted, so the activity's permission checks
        // pass under Robolectric.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // a device has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07b5e68");
        server = Server.start(0);
        activity = Robolectric.buildActivity(Startactivity.class).setup().get();
        AppState.getSettings().setUpdateServiceUrl(server.updateService());   // the maker's update service: its stand-in
        // Idling runs the work the activity posted; only after that is the wizard the latest
        // dialog.
        ShadowLooper.idleMainLooper();
        wizard = ShadowDialog.getLatestDialog();
        assertNotNull("no server address: the wizard opens", wizard.findViewById(R.id.edit_ServerAdress));
    }

    @After
    public void stop() {
        // Each test starts its own server in start(), so each one is stopped here.
        server.stop();
    }

    /**
     * Sets the text of a wizard EditText found by id; an id of another view type fails with a
     * ClassCastException.
     */
    private void type(int id, String text) {
        ((EditText) wizard.findViewById(id)).setText(text);
    }

    /** A start that finds an empty backup file: restoring it fails and leaves the database as it was. */
    @Test
    public void anEmptyBackupLeavesTheDatabaseAsItWas() throws Exception {
        File database = new File(AppUtils.getDatabasePath(activity));
        // The database file's length is taken before the restore; an equal length afterwards shows
        // the failed restore wrote nothing.
        long size = database.length();
        // createNewFile returns false if the file already exists, so the assert also ensures a
        // fresh, empty backup.
        assertTrue(new File(activity.getExternalCacheDir(), "bau-mobil.bak").createNewFile());
        // A second Startactivity is built so that its start finds the backup file and asks whether
        // to restore it.
        Startactivity again = Robolectric.buildActivity(Startactivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Yes).performClick();   // restore the backup
        // A failed restore must not close the activity.
        assertFalse(again.isFinishing());
        assertEquals(size, database.length());
    }

    @Test
    public void registersTheDeviceAtTheServerThenSyncs() throws Exception {
        // Loopback address plus the port the server actually bound, so the wizard's server check
        // reaches this test's server.
        type(R.id.edit_ServerAdress, "127.0.0.1");
        type(R.id.edit_Port, String.valueOf(server.port()));
        wizard.findViewById(R.id.btn_wizzard_test).performClick(); // ServerVersionTask ... .get() on this thread
        ShadowLooper.idleMainLooper();
        type(R.id.edit_UserName, "Thomas Becker");
        type(R.id.edit_EmailAdress, "t.becker@musterbau.example");
        wizard.findViewById(R.id.btn_wizzard_finished).performClick(); // EndDeviceTask
        ShadowLooper.idleMainLooper();

        // The server store's Endgeraete set is searched by the id the app computes for this
        // device.
        Map<String, Object> device = server.store().find("Endgeraete", AppUtils.getDeviceId(activity));
        assertNotNull("the server knows the device", device);
        assertEquals("t.becker@musterbau.example", device.get("UserName"));
        assertEquals(activity.getString(R.string.Dialog_Wizard_glueckwunsch),
                ((TextView) wizard.findViewById(R.id.Wizzard_welcome_text)).getText().toString());
        AppState.settings = null; // read again from the database
        // After the reset, getSettings loads again, so these asserts see what was persisted rather
        // than the in-memory object.
        assertEquals("127.0.0.1", AppState.getSettings().getServer());
        assertEquals(String.valueOf(server.port()), AppState.getSettings().getPort());
        assertEquals("Thomas Becker", AppState.getSettings().getUserInfo2());

        wizard.findViewById(R.id.btn_wizzard_test).performClick(); // now "close": the first sync
        GridView menu = activity.findViewById(R.id.mainbuttons_grid_view);
        // The sync runs off the main thread, so the loop idles the looper and sleeps 50 ms per
        // round until the menu has items or 60 seconds have passed; the assert below then reports
        // a timeout.
        long end = System.currentTimeMillis() + 60_000;
        while (menu.getCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); // the sync task's onPostExecute rebuilds the menu
            Thread.sleep(50);
        }
        assertTrue("the first sync releases the device's menu", menu.getCount() > 0);
    }

    @Test
    public void refusesAnEmptyServerAddress() {
        type(R.id.edit_ServerAdress, "");
        type(R.id.edit_Port, String.valueOf(server.port()));
        wizard.findViewById(R.id.btn_wizzard_test).performClick();
        ShadowLooper.idleMainLooper();

        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertTrue(toast.getText().toString().startsWith(activity.getString(R.string.error_Dataserver_network_error)));
        // The empty address is not stored: the server setting stays empty.
        assertEquals("", AppState.getSettings().getServer());
        // isShown is true only if the address field and all its parents are visible.
        assertTrue("the wizard stays on the server page", wizard.findViewById(R.id.edit_ServerAdress).isShown());
    }
}
