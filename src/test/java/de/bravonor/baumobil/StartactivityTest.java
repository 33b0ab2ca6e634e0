package de.bravonor.baumobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridView;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import app.data.BaumobilDao;
import app.model.MenuItem3;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import state.AppState;
import stubs.server.Server;

/** The configured start screen: main menu buttons and push messages. */
@RunWith(RobolectricTestRunner.class)
public class StartactivityTest {
    private Server server;
    /**
     * Kept so the background test can drive the screen's lifecycle with pause and stop after
     * setup.
     */
    private ActivityController<Startactivity> controller;
    private Startactivity activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = Server.start(0);
        AppState.settings = null;
        AppState.database = new BaumobilDao(app);
        AppState.getSettings().setServer("127.0.0.1");
        AppState.getSettings().setPort(String.valueOf(server.port()));
        AppState.getSettings().setUpdateServiceUrl(server.updateService());
        AppState.getSettings().setUseWebServer(true); // true = http (BauApiClient)
        AppState.getSettings().setDeviceBlocked(false); // as the first sync leaves a released device
        // The settings are saved before the activity is built, so they are already in the database
        // when Startactivity is created.
        AppState.getSettings().saveSettings();
        controller = Robolectric.buildActivity(Startactivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void menuButtonOpensItsScreen() {
        GridView grid = activity.findViewById(R.id.mainbuttons_grid_view);
        View button = null;
        // Walks the grid's laid-out children; if several buttons carry item id 200 the last one is
        // kept, and if none does, button stays null and the assertion below fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View b = grid.getChildAt(i).findViewById(R.id.main_button);
            if (((MenuItem3) b.getTag()).getItemId() == 200) button = b;
        }
        assertNotNull("the default menu has the allowance button", button);
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Compares with the router's component for id 200 rather than a fixed class, so the test
        // follows whatever screen the router maps that id to.
        assertEquals(screen(200), started.getComponent());
    }

    /** The activity the app's screen router names for a screen id. */
    private ComponentName screen(int id) {
        ComponentName target = AppUtils.buildScreenIntent(activity, id, 0).getComponent();
        assertNotNull(target);
        return target;
    }

    private static RemoteMessage push(String type, String uuidKey, String uuid) {
        return push(type, uuidKey, uuid, "OPEN");
    }

    private static RemoteMessage push(String type, String uuidKey, String uuid, String clickAction) {
        // Map.of rejects null keys and values, so uuidKey and uuid must be non-null; the click
        // action goes to the constructor, not into the map, and may be null.
        return new RemoteMessage("BauMobil", "Nachricht " + type, clickAction, Map.of("type", type, uuidKey, uuid));
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // AlertDialog buttons call their listener through the main looper
    }

    private void receive(RemoteMessage message) {
        // Robolectric creates the service, then onMessageReceived is called directly as if the
        // message had arrived; idling afterwards runs whatever the service posted to the main
        // looper.
        Robolectric.setupService(BaumobilFirebaseMessagingService.class).onMessageReceived(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushInForegroundOpensItsScreenAfterConfirmation() {
        // The body "Nachricht Reset" becomes the dialog's message; confirming it starts screen 101
        // with the push's RESETUUID value "r-1" as an extra.
        receive(push("Reset", "RESETUUID", "r-1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nachricht Reset", shadowOf(dialog).getMessage().toString());
        confirm();
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen(101), reset.getComponent());
        assertEquals("r-1", reset.getStringExtra("RESETUUID"));

        // A second push after the first screen was started works the same way: "Bestellung" leads
        // to screen 606 with BESTELLUUID "b-7".
        receive(push("Bestellung", "BESTELLUUID", "b-7"));
        confirm();
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen(606), order.getComponent());
        assertEquals("b-7", order.getStringExtra("BESTELLUUID"));
    }

    @Test
    public void pushInBackgroundShowsANotification() {
        // Pausing and stopping takes the screen out of the foreground, so the service posts a
        // notification instead of showing a dialog.
        controller.pause().stop();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        receive(push("Bestellung", "BESTELLUUID", "b-7"));
        Notification order = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nachricht Bestellung", shadowOf(order).getContentText().toString());
        // Tapping the notification would reopen Startactivity itself, carrying the order's uuid as
        // an extra.
        Intent open = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals(Startactivity.class.getName(), open.getComponent().getClassName());
        assertEquals("b-7", open.getStringExtra("BESTELLUUID"));

        // Clearing the first notification leaves the Reset notification as the only one, at index
        // 0.
        manager.cancelAll();
        // without a click action: with one, showNotification hands PendingIntent a null intent (a device throws there)
        receive(push("Reset", "RESETUUID", "r-1", null));
        assertEquals("Nachricht Reset", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
    }
}
