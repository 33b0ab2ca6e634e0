/*
 * Runs the device booking screens against a fresh JobRig per test. Arrival from menu 610 picks the
 * device and cost center 1001, and the values screen saves counter readings. Menus 611 and 612
 * list open reports, 630 releases a device and 613 shows the history. The helpers click through to
 * the next activity, confirm date wheel dialogs, and look up the open report in AppState's
 * database by device 2007 and the settings' employee id, where 0 means no report is open. The
 * tests check local records first, then sync and inspect the server store's GeraeteMeldungen rows.
 */
package de.bravonor.geraeteerfassung;

import static de.bravonor.baumobil.JobRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.Geraete_Menu;
import kankan.wheel.widget.WheelView;
import state.AppState;

/** Device arrival with counter readings (610 -> 620), report (612), release (630), departure (611), history (613). */
@RunWith(RobolectricTestRunner.class)
public class GeraeteerfassungTest {
    /**
     * The name the device is picked and its rows are found by; it is sent to the server as device
     * 2007.
     */
    private static final String DEVICE = "Kompressor Kaeser M 50";
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * An intent with an ID extra, the form in which picker results are answered.
     */
    private static Intent id(int id) {
        return new Intent().putExtra("ID", id);
    }

    /**
     * Clicks, idles, and returns the activity the screen started, typed as the caller's target. A
     * method declared in the class takes precedence over the same-named method statically imported
     * from JobRig.
     */
    private static <T extends Activity> T click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        idle();
        return next(screen);
    }

    /** A date wheel turned to an item (-1: as preset) and confirmed. */
    private static void wheel(Activity screen, int button, int item) {
        screen.findViewById(button).performClick();
        // The wheel is moved only for an item of 0 or more; -1 confirms the preset date.
        if (item >= 0) ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_Datum)).setCurrentItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
    }

    private Geraetezugang arrival() {
        Geraetezugang arrival = rig.menu(610);
        pickInGroups(arrival, R.id.Button_Geraet, DEVICE);   // a day device, single choice in the group view
        pick(arrival, R.id.Button_Voreinstellungen_Bauvorhaben, id(1001));
        return arrival;
    }

    /** The device's row in a list of open reports (611/612) clicked, and on. */
    private GeraeteErfassung_Werte choose(int screenId) {
        GeraeteAbgang list = rig.menu(screenId);
        row(list.getListView(), DEVICE).performClick();
        return click(list, R.id.MENU_NEXT_BUTTON);
    }

    /**
     * Types the counter value and presses next; a successful save returns to Geraete_Menu, which
     * is asserted as the next started activity.
     */
    private static void save(GeraeteErfassung_Werte values, int counter, String value) {
        ((EditText) values.findViewById(counter)).setText(value);
        values.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        assertEquals(Geraete_Menu.class.getName(), shadowOf(values).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's open report. */
    private static int open() {
        return AppState.getDatabase().findGeraeteMeldungId(2007, AppState.getSettings().getEmployeeId());
    }

    @Test
    public void arrivalWithCounterIsInTheHistoryAndDeleted() {
        // Arrival with a begin counter of 2215, saved locally and then synced.
        save(click(arrival(), R.id.MENU_NEXT_BUTTON), R.id.BeginValue, "2215");
        assertEquals(2215.0, AppState.getDatabase().getGeraeteMeldung(open()).beginValue, 0.001);
        rig.sync();
        Map<String, Object> sent = rig.server.store().rows("GeraeteMeldungen").get(0);
        // The server row carries the device id 2007 and the begin counter.
        assertEquals(2007, ((Number) sent.get("ID_Kostenstelle_Geraet")).intValue());
        assertEquals(2215.0, ((Number) sent.get("ZaehlerStart")).doubleValue(), 0.001);

        GeraeteHistory history = rig.menu(613);
        ListView list = history.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // showDialog reaches onCreateDialog(int, Bundle) on Android, not in Robolectric: shown as Android would
        row(list, DEVICE).performLongClick();   // options: delete release / delete report
        // onCreateDialog is called with the ids the long click would show, and each dialog is
        // shown by hand; item 1 is the second option.
        AlertDialog options = (AlertDialog) history.onCreateDialog(3456, null);
        options.show();
        shadowOf(options).clickOnItem(1);
        AlertDialog confirm = (AlertDialog) history.onCreateDialog(1, null);
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The history is empty and no report is open after the deletion.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, open());
    }

    @Test
    public void reportReleaseAndDepartureReachTheHistoryAndTheServer() {
        Geraetezugang arrival = arrival();
        wheel(arrival, R.id.Button_Start_Datum, -1);   // arrival: today
        save(click(arrival, R.id.MENU_NEXT_BUTTON), R.id.BeginValue, "2215");

        GeraeteErfassung_Werte report = choose(612);
        wheel(report, R.id.Button_End_Datum, -1);   // reported today
        save(report, R.id.EndValue, "2223");
        int nextDay = open();   // a report opens the next day's entry with the reported counter
        assertEquals(2223.0, AppState.getDatabase().getGeraeteMeldung(nextDay).beginValue, 0.001);

        Geraetezugang release = rig.menu(630);
        // The release picks the device by ID 2007 rather than by name.
        pick(release, R.id.Button_Geraet, id(2007));
        release.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        // The release date lands on the next day's entry that the report opened.
        assertNotNull(AppState.getDatabase().getGeraeteMeldung(nextDay).getFreimeldungsDatum());

        GeraeteErfassung_Werte departure = choose(611);
        // Item 0 of the wheel is the first day it offers.
        wheel(departure, R.id.Button_End_Datum, 0);   // its first day
        save(departure, R.id.EndValue, "2230");
        // The departure closes the device's open report.
        assertEquals(0, open());

        GeraeteHistory history = rig.menu(613);
        // Two history entries remain: the report and the departure.
        assertEquals(2, history.getListView().getAdapter().getCount());
        rig.sync();
        List<Map<String, Object>> sent = rig.server.store().rows("GeraeteMeldungen");
        // One row ends at 2223 with an end date, which is the report; another ends at 2230 with a
        // release date, which is the departure of the released entry.
        assertTrue(sent.stream().anyMatch(m -> ((Number) m.get("ZaehlerEnd")).intValue() == 2223 && m.get("EndDatum") != null));
        assertTrue(sent.stream().anyMatch(m -> ((Number) m.get("ZaehlerEnd")).intValue() == 2230 && m.get("Freimeldung") != null));
    }

    @Test
    public void departureBeforeArrivalGivesTheDateMessage() {
        Geraetezugang arrival = arrival();   // arrival: now, as preset
        ((CheckBox) arrival.findViewById(R.id.AbgangsMeldungCheckBox)).setChecked(true);
        GeraeteErfassung_Werte values = click(arrival, R.id.MENU_NEXT_BUTTON);
        wheel(values, R.id.Button_End_Datum, -1);   // departure: today 0:00, before the arrival
        values.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        assertEquals(values.getString(R.string.validating_GeraeteMeldungDatum), ShadowToast.getTextOfLatestToast());
        // The refused save starts no activity and leaves no open report.
        assertNull(shadowOf(values).getNextStartedActivity());
        assertEquals(0, open());
    }

    /** A device without counter reported before its day is chosen: the screen says that nothing was saved. */
    @Test
    public void reportWithoutItsDaySaysNothingWasSaved() {
        Geraetezugang arrival = rig.menu(610);
        // This device has no counter, so the arrival saves without a values screen.
        pickInGroups(arrival, R.id.Button_Geraet, "Rüttelplatte Bomag BPR 35");
        pick(arrival, R.id.Button_Voreinstellungen_Bauvorhaben, id(1001));
        arrival.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // arrived: no counter to enter
        GeraeteAbgang list = rig.menu(612);
        row(list.getListView(), "Rüttelplatte Bomag BPR 35").performClick();
        GeraeteErfassung_Werte report = click(list, R.id.MENU_NEXT_BUTTON);
        report.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        // Next on the report screen saves nothing and says so in a toast.
        assertEquals(report.getString(R.string.NoDataSaved), ShadowToast.getTextOfLatestToast());
    }
}
