package de.bravonor.stundenerfassung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import de.bravonor.baumobil.R;
import de.bravonor.baumobil.Startactivity;
import state.AppState;

/** Issue 9, J1 and J2: recording a crew's day from the main menu, and reviewing it in StundenInfo. */
@RunWith(RobolectricTestRunner.class)
public class HoursJobTest {
    private HoursJob job;

    @Before
    public void setUp() throws Exception {
        job = new HoursJob();
        AppState.getSettings().setEmployeeIdsChecked(new ArrayList<>(List.of(102, 103)));   // the crew (settings screen)
    }

    @After
    public void tearDown() {
        job.stop();
    }

    /** Presets (work type, project) -> crew -> times 7-16 with a break per employee. */
    private ErfassungMitarbeiterZeiten presetsAndCrew() throws Exception {
        ErfassungVoreinstellungen presets = HoursJob.menuItem(100);
        HoursJob.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "LE"));
        HoursJob.pick(presets, R.id.Button_Voreinstellungen_Bauvorhaben, new Intent().putExtra("ID", 1001));
        ErfassungMitarbeiter crew = HoursJob.next(presets, R.id.MENU_NEXT_BUTTON);
        return HoursJob.next(crew, R.id.MENU_NEXT_BUTTON);
    }

    private static void enterTimes(Activity times, int from, int to) {
        HoursJob.turn(times, R.id.wheel_from_hour, from);
        HoursJob.turn(times, R.id.wheel_to_hour, to);
        HoursJob.turn(times, R.id.wheel_pause, 2);
    }

    @Test
    public void recordADayForTwoEmployees() throws Exception {
        ErfassungMitarbeiterZeiten times = presetsAndCrew();
        enterTimes(times, 7, 16);
        times = HoursJob.next(times, R.id.MENU_NEXT_BUTTON);
        assertEquals("103", HoursJob.text(times, R.id.label_MitarbeiterNr));
        enterTimes(times, 7, 16);
        ErfassungFahrer drivers = HoursJob.next(times, R.id.MENU_NEXT_BUTTON);
        ErfassungGeraete devices = HoursJob.next(drivers, R.id.MENU_NEXT_BUTTON);
        ErfassungZusatzInfo info = HoursJob.jump(devices, R.id.MENU_NEXT_BUTTON);   // no devices: "jump" past them
        ErfassungZusammenfassung summary = HoursJob.next(info, R.id.MENU_NEXT_BUTTON);
        assertEquals(AppState.recording.formatRecordDate(), HoursJob.text(summary, R.id.label_ZusatzerfassungDatum));

        summary.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // save
        HoursJob.idle();
        Intent menu = shadowOf(summary).getNextStartedActivity();
        assertEquals(Startactivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("save", false));

        int id = AppState.getDatabase().findRecordIdForDay(AppState.recording.getRecordDateMidnight(), 102);
        assertTrue(id > 0);
        HourRecording saved = new HourRecording(id);
        assertEquals(List.of(102, 103), saved.getEntries().collectIds());
        for (EmployeeEntry employee : saved.getEntries()) {
            assertEquals(1001, employee.workItems.get(0).category.getId());
            assertEquals(7, employee.workItems.get(0).startFrame.getHour());
            assertEquals(16, employee.workItems.get(0).endFrame.getHour());
            assertEquals(8.25, employee.workItems.get(0).computeWorkHours(), 0.001);
        }
    }

    @Test
    public void refusedEntriesGiveTheirMessage() throws Exception {
        ErfassungVoreinstellungen presets = HoursJob.menuItem(100);
        HoursJob.pick(presets, R.id.Button_Voreinstellungen_Stundenart, new Intent().putExtra("ID", "LE"));
        presets.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // no project chosen
        HoursJob.idle();
        assertEquals(presets.getString(R.string.label_Baustelle_waehlen), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(presets).getNextStartedActivity());

        HoursJob.pick(presets, R.id.Button_Voreinstellungen_Bauvorhaben, new Intent().putExtra("ID", 1001));
        ErfassungMitarbeiter crew = HoursJob.next(presets, R.id.MENU_NEXT_BUTTON);
        ErfassungMitarbeiterZeiten times = HoursJob.next(crew, R.id.MENU_NEXT_BUTTON);
        enterTimes(times, 7, 7);   // no time between start and end (an end before the start counts as overnight)
        times.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        HoursJob.idle();
        assertEquals(times.getString(R.string.validating_Timeblock), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(times).getNextStartedActivity());
    }
}
