/*
 * Runs the setup wizard's server tasks directly against a local test server: reading the server
 * version, registering the device, and the error when the server is down. Each task is started
 * with execute and waited on with get(), which blocks until its result is ready. Setup saves the
 * server address into fresh settings and starts the server; tearDown stops it.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.data.BaumobilDao;
import app.model2.ContainerSummary;
import de.bravonor.baumobil.AppUtils;
import state.AppState;
import stubs.server.Server;

/** The setup wizard's server check (Startactivity.checkServerConnection / confirmConnection) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerRegistrationTest {
    private Server server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 is passed, and the port used is read back from server.port().
        server = Server.start(0);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUpdateServiceUrl(server.updateService());
        AppState.getSettings().setUseWebServer(true);   // true = plain http (BauApiClient)
        AppState.getSettings().saveSettings();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverVersionCheckReadsTheVersion() throws Exception {
        ServerVersionTask task = new ServerVersionTask(app, "127.0.0.1", String.valueOf(server.port()), true);
        // get() blocks until the task finishes, so the result can be checked right away.
        String version = task.execute(task.getParams()).get();
        // The version string the test server reports.
        assertEquals("1.9.900.99", version);
    }

    @Test
    public void deviceRegistrationEchoesTheDeviceId() throws Exception {
        String deviceId = AppUtils.getDeviceId(app);
        // the wizard passes the e-mail and user fields and the Firebase token
        EndDeviceTask task = new EndDeviceTask(app, deviceId, "s.wagner@musterbau.example", "Stefan", "token-1");
        // The registration returns a summary that holds the same device id.
        ContainerSummary summary = task.execute(task.getArgs()).get();
        assertNotNull(summary);
        assertEquals(deviceId, summary.deviceId);
        // 103 is the employee the server matches to the e-mail that was sent.
        assertEquals(103, summary.employeeId);   // the employee with that e-mail
        // The server's device row, looked up by device id, keeps the token and the user field as
        // they were sent.
        Map<String, Object> row = server.store().find("Endgeraete", deviceId);
        assertEquals("token-1", row.get("FirebaseID"));
        assertEquals("Stefan", row.get("UserInfo"));
    }

    /** The wizard shows the task's error in a toast. */
    @Test
    public void serverDownGivesTheTaskError() throws Exception {
        // The port is kept before the stop, so the task targets a port with no server behind it.
        int port = server.port();
        server.stop();
        ServerVersionTask task = new ServerVersionTask(app, "127.0.0.1", String.valueOf(port), true);
        // When it fails, the task returns null and keeps the cause in getError.
        assertNull(task.execute(task.getParams()).get());
        assertNotNull(task.getError());
    }
}
