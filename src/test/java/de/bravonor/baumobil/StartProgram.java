package de.bravonor.baumobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import state.AppState;
import stubs.server.Server;

/**
 * The README's start command: starts the server stand-in on localhost and launches Startactivity under Robolectric the
 * way Android's launcher does, on a device that has granted the app's permissions. On a first start it goes through the
 * setup wizard as a user would (server 127.0.0.1 and the stand-in's port, user name, e-mail, first sync) and prints
 * the start screen, the wizard and the main menu. The app's update service address points at the stand-in too.
 * Not part of the test suite (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        // Log output goes to stderr only when the system property log is set; otherwise it is
        // dropped.
        ShadowLog.stream = System.getProperty("log") != null ? System.err : null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Gives the device an ANDROID_ID, which Robolectric's settings start without.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5b1e7c93a04f2d68");
        // The system property port fixes the port; without it, 0 picks any free one.
        Server server = Server.start(Integer.getInteger("port", 0));
        System.out.println("server stand-in: http://127.0.0.1:" + server.port());
        try {
            Startactivity activity = Robolectric.buildActivity(Startactivity.class).setup().get();
            // Set before the main looper runs the screen's posted work, so that work already uses
            // this address.
            AppState.getSettings().setUpdateServiceUrl(server.updateService());   // the maker's update service: its stand-in
            ShadowLooper.idleMainLooper();
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.getWindow().getDecorView(), "");
            Dialog wizard = ShadowDialog.getLatestDialog();
            // Without the wizard the device is already set up, and only the start screen is
            // printed.
            if (wizard == null || wizard.findViewById(R.id.edit_ServerAdress) == null) return;
            System.out.println("-- setup wizard --");
            print(wizard.getWindow().getDecorView(), "");
            ((EditText) wizard.findViewById(R.id.edit_ServerAdress)).setText("127.0.0.1");
            ((EditText) wizard.findViewById(R.id.edit_Port)).setText(String.valueOf(server.port()));
            // Checks the server; the user page is filled in after this step.
            wizard.findViewById(R.id.btn_wizzard_test).performClick();
            ShadowLooper.idleMainLooper();
            ((EditText) wizard.findViewById(R.id.edit_UserName)).setText("Bauleiter Start");
            ((EditText) wizard.findViewById(R.id.edit_EmailAdress)).setText("start@musterbau.example");
            wizard.findViewById(R.id.btn_wizzard_finished).performClick();
            ShadowLooper.idleMainLooper();
            System.out.println("-- " + ((TextView) wizard.findViewById(R.id.Wizzard_welcome_text)).getText() + " --");
            wizard.findViewById(R.id.btn_wizzard_test).performClick(); // closes the wizard: the first sync
            GridView menu = activity.findViewById(R.id.mainbuttons_grid_view);
            // Waits at most 60 s, idling the main looper in which the sync's result builds the
            // menu; after that it prints whatever the menu holds, even nothing.
            for (long end = System.currentTimeMillis() + 60_000; menu.getCount() == 0 && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            System.out.println("-- main menu --");
            for (int i = 0; i < menu.getCount(); i++) print(menu.getAdapter().getView(i, null, menu), "  ");
        } finally {
            server.stop();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Line breaks are flattened so each view prints as one output line.
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
        // Ids whose top byte is 0x7f belong to the app's own resources and have entry names;
        // framework ids (top byte 0x01) and generated ids print only their text.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + (text.isEmpty() ? "" : ": " + text));
        else if (!text.isEmpty())
            System.out.println(indent + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
