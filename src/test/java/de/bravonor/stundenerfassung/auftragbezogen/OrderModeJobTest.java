/*
 * Records one day's hours in order mode and reopens it as a saved order. With setAuftragbezogen
 * on, menu 100 opens this package's presets; the test records an order for crew 102 and 103, saves
 * it at the summary, then opens the presets again and chooses it from their list of orders. The
 * last asserts check that this choice puts the order's crew and info text back into
 * AppState.recording, which setUp clears before the run.
 */
package de.bravonor.stundenerfassung.auftragbezogen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.stundenerfassung.ErfassungMitarbeiter;
import state.AppState;

/** The day's hours in order mode (the settings record hours per order): menu 100 opens this package's presets. */
@RunWith(RobolectricTestRunner.class)
public class OrderModeJobTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        AppState.recording = null;
        AppState.getSettings().setEmployeeIdsChecked(new ArrayList<>(List.of(102, 103)));
        // This setting is what makes menu 100 open the order-mode presets used below.
        AppState.getSettings().setAuftragbezogen(true);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** An order recorded through to its summary and saved; the presets then offer it to go on with. */
    @Test
    public void recordAnOrderThenGoOnWithIt() {
        ErfassungVoreinstellungen presets = rig.menu(100);
        JobRig.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "LE"));
        JobRig.pick(presets, R.id.Button_Voreinstellungen_Bauvorhaben, new Intent().putExtra("ID", 1001));
        presets.findViewById(R.id.bauvorhabenInfoButton).performClick();   // the project's info
        JobRig.idle();
        // The project info opens as a dialog fragment under the tag "bauvorhabendialog"; it is
        // dismissed so the next steps act on the presets screen.
        DialogFragment project = (DialogFragment) presets.getSupportFragmentManager().findFragmentByTag("bauvorhabendialog");
        assertEquals("Kanalsanierung Hauptstraße", ((TextView) project.getView().findViewById(R.id.TextBauvorhaben)).getText().toString());
        project.dismiss();

        Activity times = JobRig.step(JobRig.step(presets));   // crew, first employee's times
        // Each pass enters 7 to 16 for one employee; after the first pass the step shows the
        // second employee, after the second it shows the drivers.
        for (int employee = 0; employee < 2; employee++) {
            JobRig.turn(times, R.id.wheel_from_hour, 7);
            JobRig.turn(times, R.id.wheel_to_hour, 16);
            times = JobRig.step(times);   // next employee, then drivers
        }
        Activity devices = JobRig.step(times);
        // A long click on next skips the device screens when no device is chosen, so the next
        // screen is the extra info.
        devices.findViewById(R.id.MENU_NEXT_BUTTON).performLongClick();   // no devices: "jump" past them
        JobRig.idle();
        ErfassungZusatzInfo info = JobRig.next(devices);
        ((EditText) info.findViewById(R.id.edit_ZusatzInfotxt)).setText("Schacht 4 gesetzt");
        JobRig.step(info).findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // the summary saves
        JobRig.idle();

        presets = rig.menu(100);
        presets.findViewById(R.id.AuftraegeButton).performClick();
        JobRig.idle();
        AlertDialog orders = ShadowAlertDialog.getLatestAlertDialog();
        // Each saved order is offered as project / work type (start - end), so the 7 to 16 entered
        // above shows as 07:00 - 16:00.
        assertEquals("Kanalsanierung Hauptstraße / Leistungsstunden (07:00 - 16:00)", orders.getListView().getAdapter().getItem(0));
        shadowOf(orders).clickOnItem(0);
        JobRig.idle();
        ErfassungMitarbeiter crew = JobRig.next(presets);
        // Choosing the order loads it into AppState.recording and opens the crew screen.
        assertEquals(List.of(102, 103), AppState.recording.getEntries().collectIds());
        // The info text comes back as the text of the recording's first vehicle assignment.
        assertEquals("Schacht 4 gesetzt", AppState.recording.getVehicleAssignments().get(0).text);
    }
}
