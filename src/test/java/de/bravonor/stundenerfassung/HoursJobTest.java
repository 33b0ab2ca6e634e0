/*
 * Records a whole day through the hours screens reached from menu 100 and checks both what the
 * summary shows and what the next sync sends, plus the toasts that stop the flow on missing or
 * invalid input. setUp puts employees 102 and 103 into the settings as the crew, so every
 * recording here has two employees. presetsAndCrew, enterTimes and showsRow carry the steps the
 * tests share. sent flattens one table of the sent record into a single string, so a whole list is
 * compared in one assert.
 */
package de.bravonor.stundenerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.search.Editselected_Geraete;
import kankan.wheel.widget.WheelView;
import state.AppState;

/** A crew's day recorded from the main menu (100), saved, and sent by the next sync. */
@RunWith(RobolectricTestRunner.class)
public class HoursJobTest {
    private JobRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        // Cleared so the recording the screens build starts empty rather than carrying state from
        // an earlier test.
        AppState.recording = null;
        AppState.getSettings().setEmployeeIdsChecked(new ArrayList<>(List.of(102, 103)));   // the crew (settings screen)
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** Presets (work type LE, project 1001) and the crew; returns the first employee's times. */
    private static ErfassungMitarbeiterZeiten presetsAndCrew(ErfassungVoreinstellungen presets) {
        JobRig.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "LE"));
        JobRig.pick(presets, R.id.Button_Voreinstellungen_Bauvorhaben, new Intent().putExtra("ID", 1001));
        // Two steps: presets to crew, then crew to the first employee's times, the screen the
        // caller fills in.
        return JobRig.step(JobRig.step(presets));
    }

    private static void enterTimes(Activity times, int from, int to) {
        JobRig.turn(times, R.id.wheel_from_hour, from);
        JobRig.turn(times, R.id.wheel_to_hour, to);
        // Pause item 3 in quarter-hour steps from 0:00 gives 0:45; with 7 to 16 that is 9 h − 0.75
        // h = 8.25 h per employee.
        JobRig.turn(times, R.id.wheel_pause, 3);   // 0:45 (0:00 first)
    }

    private static void showsRow(Activity host, Class<? extends Activity> tab, String text) {
        // Finds the tab of the given class in the summary host and looks in that tab's summary
        // table for a row with the text.
        JobRig.row((ViewGroup) JobRig.tab(host, tab).findViewById(R.id.ZusammenfassungTable), text);
    }

    /** The fields of the rows of a list in the sent record. */
    private static String sent(Map<String, Object> day, String list, String... fields) {
        List<Object> values = new ArrayList<>();
        // Each row is a map of column to value; the key must exist, since a missing table gives
        // null and the loop then throws a NullPointerException.
        for (Object row : (List<?>) day.get("tbl_Stundenerfassung_" + list))
            for (String field : fields) values.add(((Map<?, ?>) row).get(field));
        // Values are collected row by row, field by field, so two rows with an ID and hours give
        // "[102, 8.25, 103, 8.25]".
        return values.toString();
    }

    @Test
    public void recordYesterdayWithDriverDeviceAndInfoThenSend() {
        ErfassungVoreinstellungen presets = rig.menu(100);
        presets.findViewById(R.id.Button_Transfer_Datum).performClick();
        WheelView dates = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_Datum);
        dates.setCurrentItem(dates.getCurrentItem() - 1);   // yesterday: a finished day is sent
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
        ErfassungMitarbeiterZeiten times = presetsAndCrew(presets);
        enterTimes(times, 7, 16);
        times = JobRig.step(times);
        // Both employees get 7 to 16 with the 0:45 pause; the step after the second employee's
        // times leads to the drivers.
        enterTimes(times, 7, 16);

        ErfassungFahrer drivers = JobRig.step(times);
        JobRig.pick(drivers, R.id.btn_Fahrzeug, new Intent().putExtra("ID", 3001));
        drivers.findViewById(R.id.btn_Fahrer).performClick();
        // The driver is chosen by the dialog list's row showing employee 102; vehicle 3001 was
        // picked just before.
        JobRig.row(ShadowAlertDialog.getLatestAlertDialog().getListView(), "102").performClick();

        ErfassungGeraete devices = JobRig.step(drivers);
        // The chosen devices come back as an integer list under "SELECTEDGERAET", here the single
        // device 2007.
        JobRig.pick(devices, R.id.MENU_EDIT_BUTTON,
                new Intent().putIntegerArrayListExtra("SELECTEDGERAET", new ArrayList<>(List.of(2007))));
        ErfassungTagesGeraet device = JobRig.step(devices);   // operating-hours counter, read from the server: 1250
        device.findViewById(R.id.btn_plus_4).performClick();   // end +5 h
        // The end count goes from the 1250 start by +5 and then 3 × +1 to 1258, the pair the
        // Geraet table must send.
        for (int i = 0; i < 3; i++) device.findViewById(R.id.btn_plus_5).performClick();   // end +1 h

        ErfassungZusatzInfo info = JobRig.step(device);
        ((EditText) JobRig.tab(info, ErfassungZusatz_InfoTab.class).findViewById(R.id.edit_ZusatzInfotxt)).setText("Schacht 4 gesetzt");
        // Spinner position 2 is sent as weather key 3, as the Wetter assert expects.
        ErfassungZusatz_WetterTab weather = JobRig.tab(info, ErfassungZusatz_WetterTab.class);
        ((Spinner) weather.findViewById(R.id.Wetter_select_spinner)).setSelection(2);   // Regen
        // Lets the selection's posted work run before the temperature wheels are turned.
        JobRig.idle();
        JobRig.turn(weather, R.id.wheel_MinTemp, 54);   // 4 °C
        // The two wheel positions give 4 °C and 11 °C, which the Wetter table sends as MinTemp and
        // MaxTemp.
        JobRig.turn(weather, R.id.wheel_MaxTemp, 61);   // 11 °C

        ErfassungZusammenfassung summary = JobRig.step(info);
        showsRow(summary, ErfassungZusam_MitarbeiterTab.class, "Wagner, Stefan");
        showsRow(summary, ErfassungZusam_FahrerTab.class, "VW Crafter Pritsche HB-MB 301");
        showsRow(summary, ErfassungZusam_GeraeteTab.class, "Kompressor Kaeser M 50");
        summary.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // save
        JobRig.idle();

        rig.sync();   // sends the day as the tables hold it
        List<Map<String, Object>> sent = rig.server.store().rows("Stundenerfassung");
        // Exactly one day reaches the server from this one sync.
        assertEquals(1, sent.size());
        Map<String, Object> day = sent.get(0);
        // Each employee's total is the 8.25 h worked out from the times and pause entered above.
        assertEquals("[102, 8.25, 103, 8.25]", sent(day, "Mitarbeiter", "ID_PersonalNr", "Gesamtstunden"));
        assertEquals("[102, 3001]", sent(day, "Fahrer", "ID_PersonalNr_Fahrer", "ID_Kostenstelle_Fahrzeug"));
        assertEquals("[1250, 1258]", sent(day, "Geraet", "sg_Anfangsstand", "sg_EndStand"));
        assertEquals("[Schacht 4 gesetzt]", sent(day, "Info", "Info"));
        assertEquals("[3, 4, 11]", sent(day, "Wetter", "ID_Schluessel_Wetterinfo", "MinTemp", "MaxTemp"));
    }

    @Test
    public void refusedEntriesGiveTheirMessage() {
        ErfassungVoreinstellungen presets = rig.menu(100);
        // Work type WE needs a device or vehicle; with none chosen, next only shows the toast and
        // stays on the presets.
        JobRig.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "WE"));
        presets.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // workshop: no device or vehicle chosen
        JobRig.idle();
        assertEquals(presets.getString(R.string.label_GeraetoderFahrzeug_waehlen), ShadowToast.getTextOfLatestToast());
        presets.findViewById(R.id.Button_Voreinstellungen_GeraetFahrzeug).performClick();
        // The device button then starts the device search for a result, which is how the missing
        // choice is made.
        assertEquals(Editselected_Geraete.class.getName(), shadowOf(presets).getNextStartedActivityForResult().intent.getComponent().getClassName());

        JobRig.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "LE"));
        presets.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // no project chosen
        JobRig.idle();
        assertEquals(presets.getString(R.string.label_Baustelle_waehlen), ShadowToast.getTextOfLatestToast());
        // With no project chosen there is only the toast: no screen is started.
        assertNull(shadowOf(presets).getNextStartedActivity());

        ErfassungMitarbeiterZeiten times = presetsAndCrew(presets);
        // Equal start and end leave zero hours; an end before the start would count as overnight,
        // so only this case is refused.
        enterTimes(times, 7, 7);   // no time between start and end (an end before the start counts as overnight)
        times.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        JobRig.idle();
        assertEquals(times.getString(R.string.validating_Timeblock), ShadowToast.getTextOfLatestToast());
        // The times screen stays open and the flow does not go on.
        assertNull(shadowOf(times).getNextStartedActivity());
    }
}
