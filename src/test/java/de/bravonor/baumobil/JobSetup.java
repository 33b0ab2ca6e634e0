package de.bravonor.baumobil;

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
import state.AppState;
import stubs.server.Server;

/** Shared setup of the job tests: the server stand-in, the app pointed at it, the main menu (its sync button loads the master data). */
public final class JobSetup {
    public final Server server;
    public final Startactivity menu;

    public JobSetup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Server.start(0);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUseWebServer(true);   // true = plain http
        AppState.getSettings().setServerVersion("1.9.900.99");
        AppState.getSettings().saveSettings();
        menu = Robolectric.buildActivity(Startactivity.class).setup().get();
        idle();
    }

    /** The main menu's sync button. */
    public void sync() {
        menu.findViewById(R.id.MENU_SYNC_BUTTON).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen a menu button opens. */
    public <T extends Activity> T open(int screenId, int recId) {
        return start(AppUtils.buildScreenIntent(menu, screenId, recId));
    }

    /** Starts the screen of an intent some screen started. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view and returns the intent the screen started. */
    public static Intent click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Clicks a picker button and hands back the picker's answer ("ID"). */
    public static void pick(Activity a, int viewId, int id) {
        Intent request = click(a, viewId);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("ID", id));
        idle();
    }

    public void stop() {
        server.stop();
    }
}
