/*
 * Drives the StundenInfo screen over one seeded record. setUp stores today's day for employees 102
 * and 103 on project 1001 and keeps its id. Each test opens menu 300, picks an action from the
 * day's menu through choose, then checks the database or the screen that was started. A lookup
 * result of -1 from findRecordIdForDay is how the tests see that a day no longer has a record.
 */
package de.bravonor.stundenInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.model2.HourRecording;
import de.bravonor.baumobil.JobRig;
import de.bravonor.baumobil.R;
import de.bravonor.stundenerfassung.ErfassungZusammenfassung;
import kankan.wheel.widget.WheelView;
import state.AppState;

/** A recorded day in StundenInfo (menu 300): view, edit, move and delete it. */
@RunWith(RobolectricTestRunner.class)
public class StundenInfoJobTest {
    private JobRig rig;
    private int recordId;

    @Before
    public void setUp() throws Exception {
        rig = new JobRig();
        JobRig.recordDay(JobRig.day(0), "LE", AppState.getDatabase().getBuilding(1001), 102, 103);
        // The summary intent and the moved record must both carry this id; a positive value proves
        // the seeding stored the day.
        recordId = AppState.getDatabase().findRecordIdForDay(JobRig.day(0), 102);
        assertTrue(recordId > 0);
        // Cleared so that any recording set later can only come from the screen under test, as the
        // view test's check of its entries needs.
        AppState.recording = null;
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    /** Taps the day's entry in the week list and chooses an item of its menu. */
    private static void choose(StundenInfo info, int item) {
        ExpandableListView list = info.findViewById(R.id.InfoExpandableListView);
        // Builds the first group's view straight from the adapter, so no layout pass is needed,
        // and clicks its menu image; group 0 is the seeded day.
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.menulistImage).performClick();
        // Lets the click's posted work run so the menu exists before an item is chosen by its
        // label.
        JobRig.idle();
        JobRig.choose(info.getString(item));
    }

    private static void enterTimes(Activity times) {
        JobRig.turn(times, R.id.wheel_from_hour, 6);
        JobRig.turn(times, R.id.wheel_to_hour, 15);
    }

    @Test
    public void viewAndDeleteARecordedDay() {
        StundenInfo info = rig.menu(300);
        choose(info, R.string.item_view_erfassung);
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(ErfassungZusammenfassung.class.getName(), view.getComponent().getClassName());
        // The summary finds the record by the "ID" extra; the default 0 cannot pass, since
        // recordId was checked to be positive.
        assertEquals(recordId, view.getIntExtra("ID", 0));
        JobRig.open(view);
        // Opening the summary loads the recording into AppState, with both employees in the order
        // they were seeded.
        assertEquals(List.of(102, 103), AppState.recording.getEntries().collectIds());

        choose(info, R.string.item_delete_erfassung);
        // Confirms the delete question; afterwards the lookup for today finds nothing.
        JobRig.yes();
        assertEquals(-1, AppState.getDatabase().findRecordIdForDay(JobRig.day(0), 102));
    }

    @Test
    public void moveARecordedDayToTheDayBefore() {
        StundenInfo info = rig.menu(300);
        choose(info, R.string.item_change_erfassungdate);
        WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_Datum);
        // One item back on the date wheel is the day before; the record keeps its id and only its
        // day changes, as the two asserts show.
        wheel.setCurrentItem(wheel.getCurrentItem() - 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
        JobRig.idle();
        assertEquals(-1, AppState.getDatabase().findRecordIdForDay(JobRig.day(0), 102));
        assertEquals(recordId, AppState.getDatabase().findRecordIdForDay(JobRig.day(-1), 102));
    }

    @Test
    public void editARecordedDay() {
        StundenInfo info = rig.menu(300);
        choose(info, R.string.item_edit_erfassung);   // the recording's crew, then its times
        // Each step here goes on to the next screen of the recording: from the crew to the first
        // employee's times, which are entered as 6 to 15.
        Activity screen = JobRig.step(JobRig.next(info));
        enterTimes(screen);
        screen = JobRig.step(screen);
        enterTimes(screen);
        Activity devices = JobRig.step(JobRig.step(screen));   // drivers, devices
        devices.findViewById(R.id.MENU_NEXT_BUTTON).performLongClick();   // no devices: "jump" past them
        JobRig.idle();
        screen = JobRig.step(JobRig.next(devices));   // extra info, summary
        screen.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // save
        JobRig.idle();
        HourRecording saved = new HourRecording(recordId);
        assertEquals(List.of(102, 103), saved.getEntries().collectIds());
        // Entry 1 is the second employee, 103, whose times were entered last; its first work item
        // must hold the new hours.
        assertEquals(6, saved.getEntries().get(1).workItems.get(0).startFrame.getHour());
        assertEquals(15, saved.getEntries().get(1).workItems.get(0).endFrame.getHour());
    }
}
