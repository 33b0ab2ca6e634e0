package de.bravonor.geraeteerfassung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.data.BaumobilDao;
import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;
import de.bravonor.baumobil.Startactivity;
import state.AppState;
import stubs.server.Server;

/** Shared setup of the device jobs: the server stand-in, a real master-data sync, and driving screens as a user does. */
final class DeviceJobs {
    private DeviceJobs() {
    }

    /** Starts the server stand-in, points the app at it and runs the main screen's sync. */
    static Server startAndSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Server server = Server.start(0);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUseWebServer(true);   // true = plain http (BauApiClient)
        AppState.getSettings().setServerVersion("1.9.900.99");
        AppState.getSettings().saveSettings();
        Startactivity start = Robolectric.buildActivity(Startactivity.class).setup().get();
        idle();
        start.findViewById(R.id.MENU_SYNC_BUTTON).performClick();
        idle();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen of a menu id as the menu does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int screenId) {
        return (T) open(AppUtils.buildScreenIntent(RuntimeEnvironment.getApplication(), screenId, 0));
    }

    /** Opens the screen an intent started. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T screen = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view, expects a picker of the given class and hands back its result. */
    static void pick(Activity screen, int viewId, Class<?> picker, Intent result) {
        screen.findViewById(viewId).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(picker.getName(), started.getComponent().getClassName());
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, result);
        idle();
    }

    /** Clicks a view and returns the screen it starts. */
    static <T extends Activity> T next(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        return open(started);
    }

    static Intent id(int id) {
        return new Intent().putExtra("ID", id);
    }
}
