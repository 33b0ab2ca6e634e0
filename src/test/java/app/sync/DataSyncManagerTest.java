/*
 * Runs the app's sync from the main screen's button against a local test server and checks the
 * results in the local database, in the settings and on the server. Setup grants permissions,
 * makes AsyncTasks run at once, starts the server, saves its address into fresh settings, then
 * starts Startactivity. sync() presses the button and idles the looper, so each check can follow
 * directly. Other tests cover the update check, uploading a saved timesheet after the confirm
 * dialog, the network error dialog, and a device blocked on the server side.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.BaumobilDao;
import app.model.ActivityHelper;
import app.model2.ContainerSummary;
import app.model2.CostCenter;
import app.model2.HourRecording;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.baumobil.Startactivity;
import state.AppState;
import stubs.server.Server;

/** The sync (Startactivity.syncData -> DataSyncManager.startSync) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncManagerTest {
    private Server server;
    private Startactivity activity;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants each permission the app's manifest requests before the activity starts.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // AsyncTask bodies run right away on the thread that starts them, so a single looper idle
        // finishes a whole sync.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // the sync's tasks run when started
        // Port 0 is passed, and the port actually used is read back from server.port().
        server = Server.start(0);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUpdateServiceUrl(server.updateService());
        AppState.getSettings().setUseWebServer(true);   // true = plain http (BauApiClient)
        AppState.getSettings().setServerVersion("1.9.900.99");
        // Saved before the activity starts, so the sync reads these server settings from the
        // database.
        AppState.getSettings().saveSettings();
        activity = Robolectric.buildActivity(Startactivity.class).setup().get();
        // Lets the activity finish its start-up work before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen's sync button (Startactivity.syncData: new DataSyncManager(..).startSync). */
    private void sync() {
        activity.findViewById(R.id.MENU_SYNC_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Midnight of today shifted by offset days: 0 is today and -1 is yesterday.
     */
    private static Date day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The update check asks the update service at the settings' address: no newer release, then one (named by its ID). */
    @Test
    public void updateCheckAsksTheUpdateServiceOfTheSettings() throws Exception {
        ContainerSummary device = new ContainerSummary();
        device.deviceKey = "K1";
        // The last argument true gives plain http, as in setup.
        BauApiClient client = new BauApiClient("127.0.0.1", server.port(), AppUtils.getDeviceId(activity), activity, true);
        // Returns 0 while the update table has no row; after a row is inserted it returns that
        // row's ID, 7.
        assertEquals(0, client.checkForUpdate(device));
        // The Map.of values are wrapped in a HashMap, so the stored row can be changed.
        server.store().insert("Updates_Android", new HashMap<>(Map.of("ID", 7L, "Softwareversion", "1.1")));
        assertEquals(7, client.checkForUpdate(device));
    }

    @Test
    public void syncFillsTheLocalTables() {
        sync();
        assertEquals(activity.getString(R.string.DataSyncSucces), ShadowToast.getTextOfLatestToast());
        BaumobilDao dao = AppState.getDatabase();
        assertEquals("Schulz", dao.getEmployee(102).name);
        assertEquals("Kanalsanierung Hauptstraße", dao.getBuilding(1001).name);
        assertNotNull(dao.getDevice(2001));
        assertNotNull(dao.getVehicle(3001));
        assertEquals("Leistungsstunden", dao.getWorkType("LE").name);
        assertNotNull(dao.getSyncDate(1));
        // the device group's configuration (Endgeraet_Gruppe, Config) and the day's planning
        assertEquals("Musterbau GmbH & Co. KG", AppState.getSettings().getCompany());
        assertTrue(AppState.getSettings().getMenuButtonIds().contains(460));
        // The first sync also fetched today's planning for employee 102.
        assertTrue(dao.findPlanningId(day(0), 102) > 0);
    }

    @Test
    public void savedTimesheetIsUploaded() {
        sync();
        // The timesheet is for yesterday, for employees 102 and 103.
        ActivityHelper preset = new ActivityHelper(102, AppState.getDatabase().getBuilding(1001), "LE", 0, day(-1));
        AppState.recording = new HourRecording(day(-1), AppState.getSettings(), preset);
        AppState.recording.updateEntries(new ArrayList<>(List.of(102, 103)), new CostCenter(Integer.MIN_VALUE));
        assertTrue(AppState.recording.saveWithLock());
        assertTrue(AppState.getDatabase().hasPendingUploadData());

        // This sync sees the pending data and opens a dialog; pressing its positive button starts
        // the upload, and the next idle finishes it.
        sync();   // asks whether to send the recorded data: yes
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppState.getDatabase().hasPendingUploadData());
        // After upload the local record has status 1, and the server holds one timesheet with both
        // employee rows.
        assertEquals(1, AppState.getDatabase().getRecordIdsWithStatus(1, "Stundenerfassung").size());
        assertEquals(1, server.store().rows("Stundenerfassung").size());
        assertEquals(2, ((List<?>) server.store().rows("Stundenerfassung").get(0).get("tbl_Stundenerfassung_Mitarbeiter")).size());
    }

    @Test
    public void serverDownGivesTheNetworkErrorDialog() {
        // Stopping the server first makes the sync fail to connect.
        server.stop();
        sync();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_Dataserver_network_error), shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(activity.getString(R.string.Dialog_NO_Internet)));
    }

    @Test
    public void blockedDeviceIsLocked() {
        sync();
        // Marks this device's server row as blocked, so the second sync locks the app and stores
        // the flag in settings.
        server.store().find("Endgeraete", AppUtils.getDeviceId(activity)).put("Gesperrt", true);
        sync();
        assertEquals(activity.getString(R.string.Dialog_Blocked_Device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(AppState.getSettings().isDeviceBlocked());
    }
}
