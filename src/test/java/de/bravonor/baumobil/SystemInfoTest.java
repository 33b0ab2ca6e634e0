package de.bravonor.baumobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mail.MailSender;
import state.AppState;

/** System info (2202, the main screen's logo): send log leaves the database backup and the log entry on the update service. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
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
    public void sendLogUploadsTheBackupAndTheLogEntry() {
        SystemInfo info = rig.menu(2202);
        info.findViewById(R.id.btn_sendLog).performClick();
        JobRig.idle();
        List<Map<String, Object>> logs = rig.server.store().rows("Device_ErrorLog");
        assertEquals(1, logs.size());
        Map<String, Object> log = logs.get(0);
        assertEquals("bau-mobil.bak", log.get("FileName"));
        assertTrue(rig.server.store().getMedia("Device_ErrorLog", log.get("ID")).bytes.length > 0);
        String text = String.valueOf(log.get("ErrorLog"));   // the app's log; "Nodata" where the machine has no logcat
        // Which text is expected depends on whether MailSender finds log data on this machine.
        assertTrue(text, new MailSender(info).hasData() ? text.startsWith("bau-mobil:") : text.equals("Nodata"));
        assertEquals(AppState.getDatabase().getEmployee(AppState.getSettings().getEmployeeId()).toString(), log.get("Email"));
        assertEquals(AppUtils.getDeviceId(info), log.get("DeviceID"));
    }
}
