package de.bravonor.baumobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.data.BaumobilDao;
import state.AppState;
import stubs.server.Server;

/** Job tests' setup: the app pointed at the server stand-in and synced from the main screen; screens opened as the app opens them. */
public final class MainMenu {
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    private MainMenu() {
    }

    /** Starts the stand-in, points the settings at it and runs the main screen's sync. */
    public static Server syncedWith(java.util.function.Consumer<Server> seed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Server server = Server.start(0);
        seed.accept(server);
        AppState.database = new BaumobilDao(app);
        AppState.settings = null;
        AppState.recording = null;
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUseWebServer(true);   // true = plain http
        AppState.getSettings().setServerVersion("1.9.900.99");
        AppState.getSettings().saveSettings();
        Startactivity start = Robolectric.buildActivity(Startactivity.class).setup().get();
        idle();
        start.findViewById(R.id.MENU_SYNC_BUTTON).performClick();
        idle();
        return server;
    }

    /** Opens the screen of a menu or step id as AppUtils.buildScreenIntent addresses it. */
    public static <T extends Activity> T open(int screenId) throws Exception {
        return open(AppUtils.buildScreenIntent(RuntimeEnvironment.getApplication(), screenId, 0));
    }

    /** Opens the screen an intent names (the intent a screen started). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The screen the given screen started last, opened. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        idle();
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands a picker's result back to the screen that started it for a result (the caller was stopped meanwhile). */
    public static void pick(Activity caller, Intent result) {
        Intent asked = shadowOf(caller).getNextStartedActivityForResult().intent;
        Intent started = shadowOf(caller).peekNextStartedActivity();
        if (started != null && started.filterEquals(asked)) shadowOf(caller).getNextStartedActivity();   // not opened here
        ActivityController<?> controller = CONTROLLERS.get(caller);
        controller.pause().stop();
        shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, result);
        controller.restart().resume();
        idle();
    }

    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    /** The texts a view shows (visible TextViews, depth first), joined by " | ". */
    public static String text(android.view.View view) {
        StringBuilder b = new StringBuilder();
        collect(view, b);
        return b.toString();
    }

    private static void collect(android.view.View view, StringBuilder b) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0)
            b.append(b.length() > 0 ? " | " : "").append(((android.widget.TextView) view).getText());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), b);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
