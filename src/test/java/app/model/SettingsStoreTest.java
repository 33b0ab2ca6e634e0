/*
 * Saves work-time settings, reads them back as a new SettingsStore, and checks that a new block
 * takes its frame and its break from them. A second test computes the hours of a block that runs
 * past midnight.
 */
package app.model;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.BaumobilDao;
import app.model2.BreakPeriod;
import app.model2.CostCenter;
import app.model2.PlanningEntry;
import state.AppState;

/** The work-time defaults of the settings: kept in the database, and the frame of each new work block. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Before
    public void openDatabase() {
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null;
    }

    @Test
    public void savedWorkTimeIsTheFrameOfANewBlock() {
        SettingsStore edit = AppState.getSettings();
        // Editing is begun before the setters, and saveSettings writes the values to the database.
        edit.beginEditing();
        edit.setStartTime(new TimeOfDay(6, 30));
        edit.setEndTime(new TimeOfDay(15, 15));
        edit.setPausenzeitenErfassung(true);
        // The break is added to the list that getBreakPeriods returns, and is saved along with the
        // times.
        edit.getBreakPeriods().add(new BreakPeriod(0, new TimeOfDay(12, 0), new TimeOfDay(12, 30), 0));
        assertTrue(edit.saveSettings());

        AppState.settings = null; // read again from the database, as after a sync
        SettingsStore read = AppState.getSettings();
        // A different object shows the values came from the database and not from the cached
        // instance.
        assertNotSame(edit, read);
        assertEquals("06:30", read.getStartTime().toString());
        assertEquals("15:15", read.getEndTime().toString());
        assertTrue(read.isPausenzeitenErfassung());
        assertEquals(1, read.getBreakPeriods().size());

        // a new employee's block (EmployeeEntry.applyTimeRecord): the settings' frame less the break inside it
        ActivityHelper preset = new ActivityHelper(11, new CostCenter(500, "Nord"), "Le", -1);
        // With the break flag on, the block takes the settings' start, end and break list.
        PlanningEntry block = new PlanningEntry(0, preset, 11, read.isPausenzeitenErfassung());
        assertEquals("06:30", block.startFrame.toString());
        assertEquals("15:15", block.endFrame.toString());
        assertEquals(0.5, block.totalPause, 1e-9);
        // 06:30 to 15:15 is 8.75 h, less 0.5 h of break, which gives 8.25 h.
        assertEquals(8.25, block.computeWorkHours(), 1e-9);
    }

    @Test
    public void blockOverMidnightCountsTheHoursOfBothDays() {
        ActivityHelper preset = new ActivityHelper(11, new CostCenter(500, "Nord"), "Le", -1);
        // The end is earlier than the start, so the block runs from 22:00 to 05:45 of the next
        // day: 2 h + 5.75 h = 7.75 h.
        PlanningEntry night = new PlanningEntry(0, new TimeOfDay(22, 0), new TimeOfDay(5, 45), preset, 11, false);
        night.breaks.add(new BreakPeriod(0, new TimeOfDay(23, 50), new TimeOfDay(0, 10), 0));
        assertTrue(night.isOvernight());
        // 23:50 to 00:10 is 20 minutes, which is 0.333… h, stored as 0.33.
        assertEquals(0.33, night.totalPause, 1e-9);
        // 7.75 − 0.33 = 7.42.
        assertEquals(7.42, night.computeWorkHours(), 1e-9);
    }
}
