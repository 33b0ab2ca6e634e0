/*
 * Shows the break-time wheels for one 12:00-12:30 break inside a ViewPager, then checks what
 * reaches the adapter's callback when a wheel changes. Setup hands the adapter a break list and a
 * callback that appends to results. The tests count and inspect those reports after a direct
 * setCurrentItem and after a simulated drag. A fresh database and cleared settings come before the
 * activity is built, so each test starts from its own empty state.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.BaumobilDao;
import app.model.TimeOfDay;
import app.model.ValueList;
import app.model2.BreakPeriod;
import de.bravonor.baumobil.R;
import kankan.wheel.widget.WheelView;
import state.AppState;

/** The break-time wheels (PauseDialog, SettingsArbeitszeiten): turning a wheel reports the changed break to the callback. */
@RunWith(RobolectricTestRunner.class)
public class TimeWheelsPagerAdapterTest {

    /**
     * Filled by the adapter's callback (results::add), so the size of this list is the number of
     * reports.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * The list the adapter edits; the first test checks that the reported break is this list's own
     * element, so the change is made in place.
     */
    private final ValueList<BreakPeriod> breaks = new ValueList<>(null);
    private FragmentActivity activity;

    /** Shows the wheels of one break 12:00-12:30 as PauseDialog does. */
    @Before
    public void showWheels() {
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        // Settings are cleared after the database is swapped, so the next AppState.getSettings()
        // reads them from the new database.
        AppState.settings = null; // read again from this test's database
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.wheel_pause);
        activity.setContentView(pager);
        breaks.add(new BreakPeriod(1, new TimeOfDay(12, 0), new TimeOfDay(12, 30), 0));
        // The last two times run from 0.0 to 24.0 hours, a whole day.
        pager.setAdapter(new TimeWheelsPagerAdapter(activity.getSupportFragmentManager(), activity, breaks,
                results::add, new TimeOfDay(0.0), new TimeOfDay(24.0)));
        // Runs the pending main-thread work, so the wheel views exist before the tests look them
        // up by id.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void turningTheEndMinutesWheelReportsTheNewBreak() {
        WheelView fromHour = activity.findViewById(R.id.wheel_from_hour);
        WheelView toMinutes = activity.findViewById(R.id.wheel_to_minutes);
        // Item 12 is hour 12, since the hour wheel here starts at hour 0.
        assertEquals(12, fromHour.getCurrentItem());
        assertEquals(6, toMinutes.getCurrentItem()); // 30 min in steps of 5

        // Item 9 is 9 × 5 = 45 minutes, so the end moves from 12:30 to 12:45 and the break lasts
        // 0.75 h.
        toMinutes.setCurrentItem(9); // the user turns the wheel to 45
        assertEquals(1, results.size());
        BreakPeriod changed = (BreakPeriod) results.get(0);
        assertSame(breaks.get(0), changed);
        assertEquals("12:45", changed.end.toString());
        assertEquals(0.75, changed.getRoundedDuration(), 1e-9);
        TextView header = activity.findViewById(R.id.textViewStundenHeader);
        // NumberFormat uses the default locale, so the expected text may be "0.75" or "0,75"; the
        // header text is the failure message.
        assertTrue(header.getText().toString(), header.getText().toString().contains(NumberFormat.getInstance().format(0.75)));
    }

    @Test
    public void draggingTheStartHourWheelReportsOnceWhenItSettles() {
        WheelView fromHour = activity.findViewById(R.id.wheel_from_hour);
        // The height of one wheel row in pixels; the move distances below are fractions of it.
        int item = fromHour.getChildAt(0).getHeight();
        float x = fromHour.getWidth() / 2f, y = fromHour.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        fromHour.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each step moves 1/5 of a row every 100 ms, so ten steps cover two rows slowly enough not
        // to start a fling.
        for (int i = 1; i <= 10; i++) // drag up by two items, slowly (no fling)
            fromHour.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - i * item / 5f, 0));
        assertTrue("no report while the wheel turns", results.isEmpty());
        // Releases two rows above the start point after 1.5 s.
        fromHour.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y - 2 * item, 0));
        // Advances the looper clock by one second so the wheel's scrolling can finish and the
        // wheel settles.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Dragging up by two rows turns the wheel from hour 12 to hour 14, and only one report
        // follows.
        assertEquals(14, fromHour.getCurrentItem());
        assertEquals(1, results.size());
        assertEquals("14:00", ((BreakPeriod) results.get(0)).begin.toString());
    }
}
