package de.bravonor.stundenInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.ActivityHelper;
import app.model.MenuItem2;
import app.model2.CostCenter;
import app.model2.HourRecording;
import de.bravonor.baumobil.R;
import de.bravonor.stundenerfassung.HoursJob;
import state.AppState;

/** Issue 9, J2: a recorded day in StundenInfo (menu 300): view it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class StundenInfoJobTest {
    private HoursJob job;
    private int recordId;
    private Date today;

    @Before
    public void setUp() throws Exception {
        job = new HoursJob();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTime();
        ActivityHelper preset = new ActivityHelper(102, AppState.getDatabase().getBuilding(1001), "LE", 0, today);
        AppState.recording = new HourRecording(today, AppState.getSettings(), preset);
        AppState.recording.updateEntries(new ArrayList<>(List.of(102, 103)), new CostCenter(Integer.MIN_VALUE));
        assertTrue(AppState.recording.saveWithLock());
        recordId = AppState.getDatabase().findRecordIdForDay(today, 102);
        AppState.recording = null;
    }

    @After
    public void tearDown() {
        job.stop();
    }

    /** Taps the day's entry in the week list and chooses an action of its menu. */
    private static void choose(StundenInfo info, int action) {
        ExpandableListView list = info.findViewById(R.id.InfoExpandableListView);   // the day's row as the list shows it
        View entry = list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.menulistImage);
        entry.performClick();
        HoursJob.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem2) items.getItem(i)).action == action) shadowOf(menu).clickOnItem(i);
        HoursJob.idle();
    }

    @Test
    public void viewAndDeleteARecordedDay() throws Exception {
        assertTrue(recordId > 0);
        StundenInfo info = HoursJob.menuItem(300);
        choose(info, 3);   // view
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals("de.bravonor.stundenerfassung.ErfassungZusammenfassung", view.getComponent().getClassName());
        assertEquals(recordId, view.getIntExtra("ID", 0));
        HoursJob.open(view);
        assertEquals(List.of(102, 103), AppState.recording.getEntries().collectIds());

        choose(info, 5);   // delete
        HoursJob.answerYes();
        assertEquals(-1, AppState.getDatabase().findRecordIdForDay(AppState.recording.getRecordDateMidnight(), 102));
    }

    @Test
    public void moveARecordedDayToTheDayBefore() throws Exception {
        StundenInfo info = HoursJob.menuItem(300);
        choose(info, 9);   // move to another date: the date wheel
        android.app.Dialog dates = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        kankan.wheel.widget.WheelView wheel = dates.findViewById(R.id.wheel_Datum);
        wheel.setCurrentItem(wheel.getCurrentItem() - 1);
        dates.findViewById(R.id.Button_OK).performClick();
        HoursJob.idle();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(-1, AppState.getDatabase().findRecordIdForDay(today, 102));
        assertEquals(recordId, AppState.getDatabase().findRecordIdForDay(c.getTime(), 102));
    }

    @Test
    public void editARecordedDay() throws Exception {
        StundenInfo info = HoursJob.menuItem(300);
        choose(info, 2);   // edit: the recording's crew, then its times
        de.bravonor.stundenerfassung.ErfassungMitarbeiter crew = HoursJob.open(shadowOf(info).getNextStartedActivity());
        android.app.Activity screen = HoursJob.next(crew, R.id.MENU_NEXT_BUTTON);
        HoursJob.turn(screen, R.id.wheel_from_hour, 6);
        HoursJob.turn(screen, R.id.wheel_to_hour, 15);
        screen = HoursJob.next(screen, R.id.MENU_NEXT_BUTTON);
        HoursJob.turn(screen, R.id.wheel_from_hour, 6);
        HoursJob.turn(screen, R.id.wheel_to_hour, 15);
        screen = HoursJob.next(screen, R.id.MENU_NEXT_BUTTON);   // drivers
        screen = HoursJob.next(screen, R.id.MENU_NEXT_BUTTON);   // devices
        screen = HoursJob.jump(screen, R.id.MENU_NEXT_BUTTON);   // extra info
        screen = HoursJob.next(screen, R.id.MENU_NEXT_BUTTON);   // summary
        screen.findViewById(R.id.MENU_NEXT_BUTTON).performClick();   // save
        HoursJob.idle();
        HourRecording saved = new HourRecording(recordId);
        assertEquals(List.of(102, 103), saved.getEntries().collectIds());
        assertEquals(6, saved.getEntries().get(1).workItems.get(0).startFrame.getHour());
        assertEquals(15, saved.getEntries().get(1).workItems.get(0).endFrame.getHour());
    }
}
