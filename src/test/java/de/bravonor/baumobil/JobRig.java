package de.bravonor.baumobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.BaumobilDao;
import app.model.ActivityHelper;
import app.model2.CostCenter;
import app.model2.HourRecording;
import state.AppState;
import stubs.server.Server;

/** Shared setup of the job tests: the server stand-in, a real master-data sync, and screens driven as a user drives them. */
public final class JobRig {
    /**
     * Maps each screen started through open to its controller, so back can replay its lifecycle.
     * Screens from the constructor or from tab are not in it, so back on them finds no controller.
     * Cleared in stop.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();
    public final Server server;
    public final Startactivity main;

    /** Starts the stand-in, points the app at it, opens the main screen and syncs the master data. */
    public JobRig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so permission checks pass and no request
        // dialog shows.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Background work of a click is done when the click returns; idle() then runs what that
        // work posted to the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // tasks run when started
        // Port 0 lets the system pick a free port; server.port() reads it back for the settings.
        server = Server.start(0);
        // A new database, and settings reread from it, so no static value of an earlier test
        // carries over.
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUpdateServiceUrl(server.updateService());
        AppState.getSettings().setUseWebServer(true);   // true = plain http
        AppState.getSettings().setServerVersion("1.9.900.99");
        AppState.getSettings().saveSettings();
        // setup() runs create, start and resume; idle then runs what the screen posted while
        // starting.
        main = Robolectric.buildActivity(Startactivity.class).setup().get();
        idle();
        // Every test starts with the server's master data synced onto the device.
        sync();
    }

    /** The main screen's sync button; recorded data waiting to be sent is sent (the question answered with yes). */
    public void sync() {
        // Cleared so that a dialog from earlier is not taken for this sync's question.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.MENU_SYNC_BUTTON).performClick();
        idle();
        // The question shows only when recorded data is waiting; otherwise the sync runs without
        // it.
        if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /**
     * Runs only the main-looper work that is due now; delayed messages stay queued (turn advances
     * the clock for those).
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen of a main-menu id as the menu does. */
    public <T extends Activity> T menu(int screenId) {
        return open(AppUtils.buildScreenIntent(main, screenId, 0));
    }

    /** Starts the screen an intent names (as Android would). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The screen class comes from the intent's explicit component; an intent without one
            // throws here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // Kept so back can bring this screen to the front again later.
            CONTROLLERS.put(controller.get(), controller);
            idle();
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Comes back to a screen that started another one (the other one closed). */
    public static void back(Activity to) {
        // Replays what a covered screen goes through: pause and stop while the other screen is
        // open, then restart, start and resume.
        CONTROLLERS.get(to).pause().stop().restart().start().resume();
        idle();
    }

    /** The screen the given one started last, started. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        while (shadowOf(from).getNextStartedActivity() != null) ;   // (Robolectric gives the last started first)
        return open(intent);
    }

    /** Clicks a picker's button and hands the picker's result back to the screen, as the picker returns it. */
    public static void pick(Activity screen, int button, Intent result) {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        if (started == null) throw new AssertionError("no picker started");
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        // receiveResult finds the request code through the started intent, so it must be that same
        // intent.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Clicks a device button and picks the named devices in the picker's group view (each row tapped, OK for a multiple choice). */
    public static void pickInGroups(Activity screen, int button, String... devices) {
        screen.findViewById(button).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = open(started);
        click(picker, R.id.MENU_SWITCH_BUTTON);
        for (String device : devices) row(picker.findViewById(R.id.SelectedGeraete_GeraeteTreelistView), device).performClick();
        // A single-choice picker finishes on the row tap; only a picker that is still open needs
        // OK.
        if (!picker.isFinishing()) click(picker, R.id.MENU_OK_BUTTON);
        // Hands on whatever code and data the picker set, so a cancelled pick reaches the screen
        // as a cancel.
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Records a day's hours of a work type on a cost centre, as the hours job saves them. */
    public static void recordDay(Date day, String workType, CostCenter costCenter, Integer... employees) {
        // At least one employee is required; the first one goes into the preset.
        ActivityHelper preset = new ActivityHelper(employees[0], costCenter, workType, 0, day);
        AppState.recording = new HourRecording(day, AppState.getSettings(), preset);
        // List.of rejects null elements, so no employee id may be null.
        AppState.recording.updateEntries(new ArrayList<>(List.of(employees)), new CostCenter(Integer.MIN_VALUE));
        if (!AppState.recording.saveWithLock()) throw new AssertionError("day not saved");
    }

    /** Lays a list out on a phone-sized screen (every day of a week list opened) and returns the rows (their LayoutItem, if they have one) that show the text. */
    public static List<View> rows(ViewGroup list, String text) {
        // Expanded before layout so that the child rows of every day get views too.
        if (list instanceof ExpandableListView)
            for (int g = 0; g < ((ExpandableListView) list).getExpandableListAdapter().getGroupCount(); g++)
                ((ExpandableListView) list).expandGroup(g);
        // A ListView makes views only for rows that fit in its height, so rows below 2400 px are
        // never found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2400);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (shows(child, text)) {
                View item = child.findViewById(R.id.LayoutItem);
                found.add(item != null ? item : child);
            }
        }
        return found;
    }

    /** The first of {@link #rows}. */
    public static View row(ViewGroup list, String text) {
        List<View> found = rows(list, text);
        if (found.isEmpty()) throw new AssertionError("no row shows " + text);
        return found.get(0);
    }

    /** Whether the day header of a week list that reads the given text shows the sent icon. */
    public static boolean sent(ViewGroup list, String header) {
        View day = row(list, header);
        while (day.findViewById(R.id.Text1Header) == null) day = (View) day.getParent();   // (the row's LayoutItem sits beside it)
        // Index 2 is the right-hand drawable (left, top, right, bottom), where the sent icon sits.
        return ((TextView) day.findViewById(R.id.Text1Header)).getCompoundDrawables()[2] != null;
    }

    private static boolean shows(View v, String text) {
        // Only the whole text matches; a text that merely contains it does not.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Clicks the entry of the shown list dialog (a context menu made as an AlertDialog) that reads the given text. */
    public static void choose(String text) {
        // A list dialog must be showing; entries are compared through their toString.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(text)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + text);
    }

    /** Midnight of today + offset days. */
    public static Date day(int offset) {
        // Uses the device's time zone. Called at 15:30 with offset -1, this gives yesterday at
        // 00:00:00.000, also across a month or year end.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        // This set leaves the milliseconds as they were, hence the next line.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public void stop() {
        // Runs before the controllers are dropped and the server stops, while the open screens are
        // still reachable.
        closeLists();
        CONTROLLERS.clear();
        server.stop();
    }

    /** Turns a wheel onto an item as a swipe does (screens read a wheel when its scrolling ends). */
    public static void turn(Activity screen, int wheelId, int index) {
        ((kankan.wheel.widget.WheelView) screen.findViewById(wheelId)).setCurrentItem(index, true);
        // Two seconds of looper time let the animated scroll finish, so the listener for its end
        // is called.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Answers the shown question with its positive button. */
    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts a tab's screen inside its tab screen, as the TabHost does on a device (Robolectric starts no child screens). */
    public static <T extends Activity> T tab(Activity host, Class<T> tabClass) {
        ActivityController<T> controller = Robolectric.buildActivity(tabClass, new Intent(host, tabClass));
        // The parent is set before setup, so the tab screen already finds its host during
        // onCreate.
        shadowOf(controller.get()).setParent(host);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Clicks a view of a screen and lets the screen react. */
    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    /** Hands a result back to a screen whose screen for a result was opened with {@link #next} (and finished). */
    public static void answer(Activity caller, Intent result) {
        // The caller must have started a screen for a result. next() empties only the queue of
        // plain starts, so this entry is still waiting.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The texts a view shows (visible TextViews, depth first), joined by " | ". */
    public static String text(View view) {
        // Hidden views and all their children add nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                // Empty texts add no separator: a row reading "Mo" whose children read "8,0" and
                // "" gives "Mo | 8,0".
                if (!t.isEmpty()) b.append(b.length() > 0 ? " | " : "").append(t);
            }
        return b.toString();
    }

    /** Taps the button of a menu grid that opens a screen id (a disabled button takes no tap). */
    public static void tap(Activity screen, int gridId, int screenId) {
        android.widget.GridView grid = screen.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each button is built fresh by the adapter, so the grid needs no layout, and the
            // click reaches the handler the adapter attached.
            View button = grid.getAdapter().getView(i, null, grid).findViewById(R.id.main_button);
            if (((app.model.MenuItem3) button.getTag()).getItemId() == screenId) {
                if (!button.isEnabled()) throw new AssertionError("button " + screenId + " is disabled");
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu button " + screenId);
    }

    /** Swipes a screen from right to left (a SwipeActivity takes it as "next"). */
    public static void swipeNext(Activity screen) {
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        // Down at x=600, move at 400, up at 200, all at y=400 and 20 ms apart: a 400 px swipe to
        // the left in 40 ms.
        for (int i = 0; i < 3; i++)
            screen.onTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, actions[i], 600 - 200 * i, 400, 0));
        idle();
    }

    /** Clicks a screen's Next button and returns the screen it starts. */
    public static <T extends Activity> T step(Activity from) {
        from.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        return next(from);
    }

    /** Closes the cursors of the open screens' tree lists: left to the garbage collector, a child list's cursor closed by its
     *  finalizer makes the tree read its group cursor, whose native window may be freed already (a crash of the test JVM). */
    public static void closeLists() {
        // Every stage is visited, because a stopped or destroyed screen can still hold a tree
        // list.
        androidx.test.runner.lifecycle.ActivityLifecycleMonitor screens = androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance();
        for (androidx.test.runner.lifecycle.Stage stage : androidx.test.runner.lifecycle.Stage.values())
            for (Activity screen : screens.getActivitiesInStage(stage)) closeLists(screen.getWindow().getDecorView());
    }

    private static void closeLists(View view) {
        // changeCursor closes the replaced cursors now, on this thread, before any finalizer can
        // touch them.
        if (view instanceof ExpandableListView && ((ExpandableListView) view).getExpandableListAdapter() instanceof android.widget.CursorTreeAdapter)
            ((android.widget.CursorTreeAdapter) ((ExpandableListView) view).getExpandableListAdapter()).changeCursor(null);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) closeLists(((ViewGroup) view).getChildAt(i));
    }
}
