/*
 * Saves a day's timesheet through HourRecording and reads it back by its id, checking the header,
 * the employees, their times and their breaks. Setup writes master rows straight into SQLite
 * (employees, a site, a work type) and sets the settings' employee and a 07:00-16:00 work time,
 * which newDay gives to each chosen employee. newDay builds an unsaved day, and block reaches an
 * employee's first work block. The tests also cover removing an employee, the status change after
 * upload, and refusing a second timesheet for the same day.
 */
package app.data;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ActivityHelper;
import app.model.TimeOfDay;
import app.model2.BreakPeriod;
import app.model2.CostCenter;
import app.model2.EmployeeEntry;
import app.model2.HourRecording;
import app.model2.PlanningEntry;
import state.AppState;

/** A day's timesheet (Stundenerfassung) saved by HourRecording and read back through ErfassungDataReader. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetSaverTest {

    private BaumobilDao dao;
    private Date day;

    @Before
    public void openDatabase() {
        // The same DAO is kept in the field and set in AppState, so the code under test and the
        // test's checks use one database.
        dao = AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null;
        // master data as the sync leaves it: two employees, a site, the work type "Le" booked on sites
        SQLiteDatabase db = dao.getDatabase().getWritableDatabase();
        insert(db, "Mitarbeiter", "ID_PersonalNr", 11, "Name", "Huber", "Vorname", "Max", "Gewerblich", 1);
        insert(db, "Mitarbeiter", "ID_PersonalNr", 12, "Name", "Maier", "Vorname", "Eva", "Gewerblich", 1);
        insert(db, "Bauvorhaben", "ID_Kostenstelle", 500, "Bezeichnung", "Nord");
        insert(db, "Stundenarten", "ID_Stundenart", "Le", "Bezeichnung", "Lohn", "Auswahl", "B");
        // Employee 11 is the settings' employee and is also the first argument of the preset in
        // newDay.
        AppState.getSettings().setEmployeeId(11);
        // 07:00-16:00 becomes the start and end of each new employee block.
        AppState.getSettings().setStartTime(new TimeOfDay(7, 0));
        AppState.getSettings().setEndTime(new TimeOfDay(16, 0));
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, 12, 0, 0, 0);
        // Milliseconds are zeroed so the stored date equals the one read back.
        c.set(Calendar.MILLISECOND, 0);
        day = c.getTime();
    }

    /**
     * pairs alternates column name and value, and each value is stored as its String.valueOf text;
     * an odd count throws ArrayIndexOutOfBoundsException, and insertOrThrow throws on a failed
     * insert.
     */
    private static void insert(SQLiteDatabase db, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insertOrThrow(table, null, values);
    }

    /** A new day on site 500 (ErfassungVoreinstellungen) with the employees chosen (each gets the settings' work time). */
    private HourRecording newDay(Integer... employees) {
        ActivityHelper preset = new ActivityHelper(11, dao.getBuilding(500), "Le", -1);
        HourRecording recording = new HourRecording(day, AppState.getSettings(), preset);
        // The ids are copied into a mutable ArrayList; each one becomes an EmployeeEntry with one
        // block at the settings' work time.
        recording.updateEntries(new ArrayList<>(Arrays.asList(employees)), new CostCenter(Integer.MIN_VALUE));
        return recording;
    }

    private static PlanningEntry block(HourRecording recording, int employee) {
        // Looks up the employee's entry by id and returns its first work item; an unknown id ends
        // in an exception, not null.
        return ((EmployeeEntry) recording.getEntries().findById(employee)).workItems.get(0);
    }

    @Test
    public void daySavedAndReadBackWithEmployeesTimesAndBreaks() {
        HourRecording recording = newDay(11, 12);
        block(recording, 11).breaks.add(new BreakPeriod(0, new TimeOfDay(12, 0), new TimeOfDay(12, 30), 0));
        block(recording, 12).endFrame = new TimeOfDay(14, 30);
        // saveWithLock returns false when the day cannot be saved; the last test relies on this.
        assertTrue(recording.saveWithLock());

        // The saved day is found by date, then loaded as a new HourRecording by its id.
        HourRecording read = new HourRecording(dao.getTimeEntryForDate(day).getId());
        assertEquals(recording.getPlanningId(), read.getPlanningId());
        assertEquals(day, read.getRecordDateMidnight());
        assertEquals("Le", read.getProjectHeader().key);
        assertEquals(500, read.getSelectionX().getId());
        assertEquals(recording.getRecordUuid(), read.getRecordUuid());
        assertEquals(2, read.getEntries().size());

        PlanningEntry huber = block(read, 11);
        assertEquals("Huber, Max", ((EmployeeEntry) read.getEntries().findById(11)).employeeName);
        assertEquals("07:00-16:00", huber.startFrame + "-" + huber.endFrame);
        assertEquals(1, huber.breaks.size());
        assertEquals("12:00-12:30", huber.breaks.get(0).begin + "-" + huber.breaks.get(0).end);
        // 07:00 to 16:00 is 9 h, less the 0.5 h break, which gives 8.5 h.
        assertEquals(8.5, huber.computeWorkHours(), 1e-9);
        PlanningEntry maier = block(read, 12);
        assertEquals("07:00-14:30", maier.startFrame + "-" + maier.endFrame);
        assertTrue(maier.breaks.isEmpty());
        // 07:00 to 14:30 with no break is 7.5 h.
        assertEquals(7.5, maier.computeWorkHours(), 1e-9);

        // an employee taken off the day is removed from the database on the next save
        read.getEntries().remove(read.getEntries().findById(12));
        // Saving the read copy deletes the removed employee's rows, leaving one entry.
        assertTrue(read.saveWithLock());
        assertEquals(1, new HourRecording(read.getPlanningId()).getEntries().size());
    }

    @Test
    public void uploadMarksTheDayAsSent() {
        HourRecording recording = newDay(11);
        assertTrue(recording.saveWithLock());
        int id = recording.getPlanningId();
        // Right after saving, this day is the only record of type Stundenerfassung with status 0.
        assertEquals(Collections.singletonList(id), dao.getRecordIdsWithStatus(0, "Stundenerfassung"));

        dao.updateErfassungStatus(id, 1, "Stundenerfassung"); // DataSyncManager after the transfer
        assertTrue(dao.getRecordIdsWithStatus(0, "Stundenerfassung").isEmpty());
        // Once the status is set to 1, the record leaves the status 0 list, and both getWorkerId
        // and getLevel read 1.
        assertEquals(1, new HourRecording(id).getWorkerId());
        assertEquals(1, dao.getTimeEntryForDate(day).getLevel());
    }

    @Test
    public void secondTimesheetOfTheSameDayIsNotSaved() {
        assertTrue(newDay(11).saveWithLock());
        HourRecording second = newDay(12);
        // A second day for the same date is refused; the stored day still has employee 11 and not
        // employee 12.
        assertFalse(second.saveWithLock());
        HourRecording kept = new HourRecording(dao.getTimeEntryForDate(day).getId());
        assertNotNull(kept.getEntries().findById(11));
        assertNull(kept.getEntries().findById(12));
    }
}
