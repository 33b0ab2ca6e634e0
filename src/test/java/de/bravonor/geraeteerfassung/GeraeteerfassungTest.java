package de.bravonor.geraeteerfassung;

import static de.bravonor.geraeteerfassung.DeviceJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.bravonor.baumobil.R;
import de.bravonor.search.BauvorhabenSearch;
import de.bravonor.search.Editselected_Geraete;
import state.AppState;
import stubs.server.Server;

/** J11: device arrival with counter readings (610 -> 620), the history (613). */
@RunWith(RobolectricTestRunner.class)
public class GeraeteerfassungTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = startAndSync();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void arrivalWithCounterIsInTheHistoryAndDeleted() {
        Geraetezugang arrival = open(610);
        pick(arrival, R.id.Button_Geraet, Editselected_Geraete.class, id(2002));
        pick(arrival, R.id.Button_Voreinstellungen_Bauvorhaben, BauvorhabenSearch.class, id(1001));
        GeraeteErfassung_Werte values = next(arrival, R.id.MENU_NEXT_BUTTON);
        ((EditText) values.findViewById(R.id.BeginValue)).setText("2215");
        values.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        assertEquals(de.bravonor.geraetemenue.Geraete_Menu.class.getName(), shadowOf(values).getNextStartedActivity().getComponent().getClassName());
        int id = AppState.getDatabase().findGeraeteMeldungId(2002, AppState.getSettings().getEmployeeId());
        assertTrue(id > 0);
        assertEquals(2215.0, AppState.getDatabase().getGeraeteMeldung(id).beginValue, 0.001);

        GeraeteHistory history = open(613);
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // the screen shows its dialogs through onCreateDialog(int, Bundle), which Android's showDialog calls and
        // Robolectric's does not: the test shows them as Android would
        list.getAdapter().getView(0, null, list).performLongClick();   // options: delete release / delete report
        AlertDialog options = (AlertDialog) history.onCreateDialog(3456, null);
        options.show();
        shadowOf(options).clickOnItem(1);
        AlertDialog confirm = (AlertDialog) history.onCreateDialog(1, null);
        confirm.show();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, AppState.getDatabase().findGeraeteMeldungId(2002, AppState.getSettings().getEmployeeId()));
    }

    @Test
    public void departureBeforeArrivalGivesTheDateMessage() {
        Geraetezugang arrival = open(610);   // arrival: now, as preset
        pick(arrival, R.id.Button_Geraet, Editselected_Geraete.class, id(2002));
        pick(arrival, R.id.Button_Voreinstellungen_Bauvorhaben, BauvorhabenSearch.class, id(1001));
        ((CheckBox) arrival.findViewById(R.id.AbgangsMeldungCheckBox)).setChecked(true);
        GeraeteErfassung_Werte values = next(arrival, R.id.MENU_NEXT_BUTTON);
        values.findViewById(R.id.Button_End_Datum).performClick();   // departure: today 0:00, before the arrival
        ShadowDialog.getLatestDialog().findViewById(R.id.Button_OK).performClick();
        values.findViewById(R.id.MENU_NEXT_BUTTON).performClick();
        idle();
        assertEquals(values.getString(R.string.validating_GeraeteMeldungDatum), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(values).getNextStartedActivity());
        assertEquals(0, AppState.getDatabase().findGeraeteMeldungId(2002, AppState.getSettings().getEmployeeId()));
    }
}
