/*
 * Runs the employee picker as MitarbeiterAnmeldung opens it, then passes its result back by hand.
 * The test seeds master data, sets a registration for cost center 1001 as
 * AppState.currentRegistration and opens the registration screen. The intent started by its edit
 * button is used to build Editselected_Mitarbeiter. Two employees are checked and OK returns their
 * IDs. The caller is then stopped, given the result and restarted, and must list the chosen names.
 */
package de.bravonor.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.data.BaumobilDao;
import app.model2.Registration;
import de.bravonor.anmeldung.MitarbeiterAnmeldung;
import de.bravonor.baumobil.R;
import state.AppState;

/** The employee picker as the registration's employee screen (MitarbeiterAnmeldung) opens it and reads its result. */
@RunWith(RobolectricTestRunner.class)
public class Editselected_MitarbeiterTest {

    @org.junit.After
    public void tearDown() {
        de.bravonor.baumobil.JobRig.closeLists();
    }

    @Test
    public void checkedEmployeesReachTheRegistration() throws Exception {
        AppState.database = new BaumobilDao(RuntimeEnvironment.getApplication());
        AppState.settings = null; // read again from this test's database
        MasterData.seed(Robolectric.buildActivity(Activity.class).setup().get());
        Registration registration = new Registration();
        registration.costCenterId = 1001;
        AppState.currentRegistration = registration;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MitarbeiterAnmeldung.class).putExtra("ID", registration.id);
        ActivityController<MitarbeiterAnmeldung> callerController = Robolectric.buildActivity(MitarbeiterAnmeldung.class, start).setup();
        MitarbeiterAnmeldung caller = callerController.get();

        caller.findViewById(R.id.MENU_EDIT_BUTTON).performClick();
        // Robolectric records the intent started for a result without starting it, so the picker
        // is built from that captured intent.
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        Editselected_Mitarbeiter screen = Robolectric.buildActivity(Editselected_Mitarbeiter.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.findViewById(R.id.SelectedMitarbeiter_MitarbeiterlistView);
        // Employees are listed by surname, so rows 0 and 2 are Hoffmann (104) and Yilmaz (105),
        // whose checkboxes are clicked next.
        assertEquals(Arrays.asList("Hoffmann, Jan", "Wagner, Stefan", "Yilmaz, Ali"), names(list));
        list.getChildAt(0).findViewById(R.id.mitarbeiter_list_checkbox).performClick();
        list.getChildAt(2).findViewById(R.id.mitarbeiter_list_checkbox).performClick();
        assertEquals("2 ausgewählt", ((TextView) screen.findViewById(R.id.FilterCount)).getText().toString());
        screen.findViewById(R.id.MENU_OK_BUTTON).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Arrays.asList(104, 105), result.getIntegerArrayListExtra("SELECTEDMITARBEITER"));

        // receiveResult delivers the picker's result while the caller is stopped, as on a device;
        // restart and resume then let it show the new selection.
        callerController.pause().stop();
        shadowOf(caller).receiveResult(pick, Activity.RESULT_OK, result);
        callerController.restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Hoffmann, Jan", "Yilmaz, Ali"), names(caller.findViewById(R.id.Settings_SelectedMitarbeiterlistView)));
    }

    /**
     * Builds each row through the adapter's getView instead of the list's children, so rows not
     * laid out on screen are read too.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.mitarbeiter_list_Name)).getText().toString());
        }
        return names;
    }
}
