package de.bravonor.stundenerfassung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.data.BaumobilDao;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.baumobil.Startactivity;
import state.AppState;
import stubs.server.Server;

/** Shared setup of the hour-recording job tests: the server stand-in, a real master-data sync, and driving screens. */
public final class HoursJob {
    final Server server;
    final Startactivity menu;

    public HoursJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Server.start(0);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.recording = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUseWebServer(true);   // true = plain http (BauApiClient)
        AppState.getSettings().setServerVersion("1.9.900.99");
        AppState.getSettings().saveSettings();
        menu = Robolectric.buildActivity(Startactivity.class).setup().get();
        idle();
        menu.findViewById(R.id.MENU_SYNC_BUTTON).performClick();   // the master-data sync
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the app would open with this intent (the menu's or the previous screen's). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T menuItem(int screenId) throws Exception {
        return open(AppUtils.buildScreenIntent(RuntimeEnvironment.getApplication(), screenId, 0));
    }

    /** Clicks a view and opens the screen it starts. */
    public static <T extends Activity> T next(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        idle();
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Long-clicks a view ("jump" on the menu buttons) and opens the screen it starts. */
    public static <T extends Activity> T jump(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performLongClick();
        idle();
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands a picker's result back to the screen that started it. */
    public static void pick(Activity from, int viewId, Intent result) {
        from.findViewById(viewId).performClick();
        idle();
        Intent started = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    /** Turns a wheel onto an item, as a swipe does (the screens read a wheel when its scrolling ends). */
    public static void turn(Activity screen, int wheelId, int index) {
        kankan.wheel.widget.WheelView wheel = screen.findViewById(wheelId);
        wheel.setCurrentItem(index, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    public static String text(Activity screen, int viewId) {
        return ((android.widget.TextView) screen.findViewById(viewId)).getText().toString();
    }

    public static void answerYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public void stop() {
        server.stop();
    }
}
